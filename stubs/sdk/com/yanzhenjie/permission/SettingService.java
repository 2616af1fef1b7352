// Stand-in for AndPermission 2.x's SettingService (served only as an AAR): opens the app's system
// settings page, where the user can grant what was always denied.
package com.yanzhenjie.permission;

public interface SettingService {

    void execute();

    void cancel();
}
