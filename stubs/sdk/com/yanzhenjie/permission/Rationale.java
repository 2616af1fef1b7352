// Stand-in for AndPermission 2.x's Rationale (served only as an AAR): explains to the user why
// permissions that were refused before are asked for again.
package com.yanzhenjie.permission;

import android.content.Context;

import java.util.List;

public interface Rationale {

    void showRationale(Context context, List<String> permissions, RequestExecutor executor);
}
