/*
 * Sends GET and POST calls either to FinalHttp or, for a GET without parameters, to
 * OkHttpManager's blocking GET on the caller's thread, with the result passed straight to the
 * callback. Each instance sets up its own FinalHttp client with a 5000 ms timeout and a retry
 * count of 1.
 */
package com.synedex.ecarvideocall.call.data.http.frame;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class AfinalManager {

    private static AfinalManager mAfinalManager;
    private FinalHttp mFinalHttp;
    private static final int REQUEST_TIME_OUT = 5*1000;

    private AfinalManager() {
        mFinalHttp = new FinalHttp();
        mFinalHttp.configTimeout(REQUEST_TIME_OUT);
        mFinalHttp.configRequestExecutionRetryCount(1);
    }


    public static AfinalManager getInstance() {
        // Each call builds a new instance and client; the static field only keeps the latest one.
        mAfinalManager = new AfinalManager();
        return mAfinalManager;
    }


    public void doGet(final String url, final AjaxParams params, final AjaxCallBack<String> callBack) {
        if(params==null){
            try {
                String result = OkHttpManager.getInstance().doGet(url);
                // A non-2xx reply arrives here as "". An exception thrown by onSuccess itself is
                // also caught below, so onFailure can follow onSuccess.
                callBack.onSuccess(result);
            } catch (Exception e) {
                callBack.onFailure(e,100002,"请求服务器异常！");
                e.printStackTrace();
            }

        }else{
            mFinalHttp.get(url, params,callBack);
        }
    }




    /**
     * 执行post请求,key-value形式
     */
    public void doPostByKeyValue(final String url, final AjaxParams params, final AjaxCallBack<? extends Object> callBack) {
        if(params==null){
            mFinalHttp.post(url, callBack);
        }else{
            mFinalHttp.post(url, params, callBack);
        }

    }
}
