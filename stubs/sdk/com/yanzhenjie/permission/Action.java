// Stand-in for AndPermission 2.x's Action (served only as an AAR): the callback for the granted or
// denied permissions.
package com.yanzhenjie.permission;

import java.util.List;

public interface Action {

    void onAction(List<String> permissions);
}
