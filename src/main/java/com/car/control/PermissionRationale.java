/*
 * Implements the permission library's Rationale hook. When a request needs an explanation, it
 * lists the requested permissions by readable name in a dialog that cannot be cancelled. OK
 * resumes the request through the executor's execute, and Cancel aborts it through cancel.
 */
package com.car.control;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

/**
 * Show rationale dialog when user refused to grant permission.
 */
public final class PermissionRationale implements Rationale {

    @Override
    public void showRationale(final Context context, List<String> permissions, final RequestExecutor callback) {
        // The readable names are joined one per line and filled into the rationale string
        // resource.
        String message = context.getString(R.string.message_permission_rationale,
		                TextUtils.join("\n", Permission.transformText(context, permissions)));
        // Not cancelable, so back presses and outside taps do not dismiss it and the executor is
        // answered through one of the buttons.
        AlertDialog.newBuilder(context)
            .setCancelable(false)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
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
