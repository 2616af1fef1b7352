/*
 * Implements IAjaxCallBack with empty bodies. Progress is switched off: getRate returns 0,
 * isProgress returns false and progress returns null. Each event callback ignores its arguments,
 * so a subclass overrides only the events it needs.
 */
package com.synedex.ecarvideocall.call.ecarlib;

import java.io.File;

import net.tsz.afinal.http.AjaxCallBack;

public class ResponseListener extends IAjaxCallBack {

    @Override
    public int getRate(final int taskId) {
        return 0;
    }
    @Override
    public boolean isProgress(final int taskId) {
        return false;
    }
    @Override
    public AjaxCallBack<Object> progress(final int taskId, final boolean progress, int rate) {
        return null;
    }




    @Override
    public void onError(int what, ResponseBase responseBase) {

    }

    @Override
    public void onStart(int taskID) {

    }

    @Override
    public void onLoading(int taskID, long count, long current) {

    }

    @Override
    public void onSuccess(int taskID, Object t,String msg) {

    }

    @Override
    public void onFailure(int taskID, Throwable t, int errorNo, String strMsg) {

    }

    @Override
    public void onSuccess(int taskID, File file) {

    }
}
