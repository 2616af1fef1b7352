/*
 * Turns a list of permissions the user has permanently denied into readable names and shows them
 * in a dialog that cannot be cancelled. OK opens the app's permission settings through the
 * library's SettingService, and Cancel tells that same service the user declined.
 */
package com.car.control;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.SettingService;

import java.util.List;

/**
 * Shows a dialog listing the permissions that were always denied.
 */
public final class AlwaysFailedHandler {

    private final Context context;

    public AlwaysFailedHandler(Context context) {
        this.context = context;
    }

    public void showAlwaysFailed(List<String> failedList) {
        // Permission.transformText maps raw permission strings to display names; they are joined
        // one per line and put into the string resource's placeholder.
        List<String> failedPermissionNames = Permission.transformText(context, failedList);
        String message = context.getString(R.string.message_permission_always_failed,
                TextUtils.join("\n", failedPermissionNames));

        // Created before the dialog so both button listeners share one service instance; it is
        // final so the anonymous listeners can capture it.
        final SettingService callback = AndPermission.permissionSetting(context);
        AlertDialog.newBuilder(context)
            .setCancelable(false)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.cancel();
                    }
                })
            .show();
    }

}
