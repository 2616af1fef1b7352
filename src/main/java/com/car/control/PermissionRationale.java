package com.car.control;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.yanzhenjie.alertdialog.a_2;
import com.yanzhenjie.permission.e;
import com.yanzhenjie.permission.f;
import com.yanzhenjie.permission.h;

import java.util.List;

/**
 * Show rationale dialog when user refused to grant permission.
 */
public final class PermissionRationale implements f {

    @Override
    public void a(final Context context, List<String> permissions, final h callback) {
        // Permission names are listed one per line inside the rationale message.
        String message = context.getString(R.string.message_permission_rationale,
		                TextUtils.join("\n", e.a(context, permissions)));
        a_2.a(context)
            .a(false)
            .a(android.R.string.dialog_alert_title)
            .a(message)
                .a(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.b();
                    }
                })
                .b(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.c();
                    }
                })
            .b();
    }

}
