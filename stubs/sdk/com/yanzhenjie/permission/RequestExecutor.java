// Stand-in for AndPermission 2.x's RequestExecutor (served only as an AAR): handed to a Rationale to
// go on with the request or to give it up.
package com.yanzhenjie.permission;

public interface RequestExecutor {

    void execute();

    void cancel();
}
