package com.car.control;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.yanzhenjie.alertdialog.a_2;
import com.yanzhenjie.permission.b_2;
import com.yanzhenjie.permission.e;
import com.yanzhenjie.permission.i;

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
        // The denied permissions become readable names, one per line in the message.
        List<String> failedPermissionNames = e.a(context, failedList);
        String message = context.getString(R.string.message_permission_always_failed,
                TextUtils.join("\n", failedPermissionNames));

        // The callback is created before the dialog, and both buttons use this same instance.
        final i callback = b_2.a(context);
        a_2.a(context)
            .a(false)
            .a(android.R.string.dialog_alert_title)
            .a(message)
                .a(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.a();
                    }
                })
                .b(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.b();
                    }
                })
            .b();
    }

}
