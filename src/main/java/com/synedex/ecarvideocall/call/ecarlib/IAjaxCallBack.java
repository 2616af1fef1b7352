/*
 * Abstract callbacks for HTTP tasks identified by an integer id. getRate, isProgress and progress
 * describe progress reporting and supply the Afinal callback; the other methods receive the start,
 * loading, success (body or file), failure and error events.
 */
package com.synedex.ecarvideocall.call.ecarlib;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;

/**
 * Callbacks of a numbered HTTP task: progress settings and the events of the task.
 */
public abstract class IAjaxCallBack {

    public abstract int getRate(int taskId);

    public abstract boolean isProgress(int taskId);

    public abstract AjaxCallBack<Object> progress(int taskId, boolean progress, int rate);

    public abstract void onError(int what, ResponseBase responseBase);

    public abstract void onStart(int taskID);

    public abstract void onLoading(int taskID, long count, long current);

    public abstract void onSuccess(int taskID, Object t, String msg);

    public abstract void onFailure(int taskID, Throwable t, int errorNo, String strMsg);

    public abstract void onSuccess(int taskID, File file);
}
