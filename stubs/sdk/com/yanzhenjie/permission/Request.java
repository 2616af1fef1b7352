// Stand-in for AndPermission 2.x's permission request (served only as an AAR). start() checks each
// permission with Context.checkSelfPermission. All granted: onGranted gets every permission. Else,
// when a rationale is set and the host would explain one of the denied permissions, the rationale is
// shown first, and its executor checks again (execute) or reports the denial (cancel); otherwise
// onDenied gets the denied ones right away.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class Request {

    private final Activity activity;
    private final List<String> permissions;
    private Rationale rationale;
    private Action granted;
    private Action denied;

    Request(Activity activity, List<String> permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public Request rationale(Rationale rationale) {
        this.rationale = rationale;
        return this;
    }

    public Request onGranted(Action granted) {
        this.granted = granted;
        return this;
    }

    public Request onDenied(Action denied) {
        this.denied = denied;
        return this;
    }

    public void start() {
        final List<String> deniedList = deniedPermissions();
        if (deniedList.isEmpty()) {
            dispatch(deniedList);
            return;
        }
        boolean explain = false;
        for (String permission : deniedList) {
            explain |= activity.shouldShowRequestPermissionRationale(permission);
        }
        if (rationale != null && explain) {
            rationale.showRationale(activity, deniedList, new RequestExecutor() {
                @Override
                public void execute() {
                    // The library's execute() goes on to show the system request dialog; here it
                    // only reads the grant state again, so a permission that is still denied goes
                    // straight to onDenied.
                    dispatch(deniedPermissions());
                }

                @Override
                public void cancel() {
                    dispatch(deniedList);
                }
            });
        } else {
            dispatch(deniedList);
        }
    }

    private List<String> deniedPermissions() {
        List<String> deniedList = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission);
            }
        }
        return deniedList;
    }

    private void dispatch(List<String> deniedList) {
        if (deniedList.isEmpty()) {
            if (granted != null) {
                granted.onAction(new ArrayList<>(permissions));
            }
        } else if (denied != null) {
            denied.onAction(deniedList);
        }
    }
}
