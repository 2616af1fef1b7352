// Stand-in for AndPermission 2.x's Options (served only as an AAR): picks the permissions to request.
package com.yanzhenjie.permission;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Options {

    private final Activity activity;

    Options(Activity activity) {
        this.activity = activity;
    }

    public Request permission(String[]... groups) {
        List<String> permissions = new ArrayList<>();
        for (String[] group : groups) {
            permissions.addAll(Arrays.asList(group));
        }
        return new Request(activity, permissions);
    }
}
