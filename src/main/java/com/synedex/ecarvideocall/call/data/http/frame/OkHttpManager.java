/*
 * Wraps one lazily created OkHttpClient, with 5-second connect, write and read timeouts, behind a
 * double-checked singleton. Three blocking methods run a GET, a POST with a prebuilt body and a
 * UTF-8 JSON POST. Each closes the Response through try-with-resources and returns the body text
 * on a 2xx status or "" otherwise. downLoadFile instead queues its call and reports through
 * DownLoadListener from OkHttp's callback thread. It reports at once on the caller's thread when
 * it skips the download or cannot build the request.
 */
package com.synedex.ecarvideocall.call.data.http.frame;

import com.synedex.ecarvideocall.call.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpManager {

    private String TAG = OkHttpManager.class.getSimpleName();

    /**
     * Used by doPostByJson; the charset parameter makes RequestBody.create encode the JSON string
     * as UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static final int READ_TIMEOUT = 5;
    public static final int WRITE_TIMEOUT = 5;
    public static final int CONNECT_TIMEOUT = 5;

    private OkHttpClient client;

    private static OkHttpManager mOkHttpManager;

    /**
     * The outer null check skips the lock once an instance exists; the inner one stops two threads
     * that both saw null from each building a client.
     */
    public static OkHttpManager getInstance(){
        if(mOkHttpManager==null) {
            synchronized (OkHttpManager.class){
                if(mOkHttpManager==null)
                    mOkHttpManager = new OkHttpManager();
            }
        }
        return mOkHttpManager;
    }

    private OkHttpManager(){
        client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT,TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT,TimeUnit.SECONDS)
                .build();
    }

    //GET请求
    //同步方法
    public String doGet(String url) throws IOException {
        // Blocks the calling thread until the response arrives, so on Android it must stay off the
        // main thread. A response that fails the check returns "", never null, so callers cannot
        // tell it from an empty body; a request that gets no response throws IOException.
        Request request = new Request.Builder()
                .url(url)
                .build();//默认是get方法
        //同步
        try (Response response = client.newCall(request).execute()) {
        if(response.isSuccessful()){
            // string() reads the whole body into memory before try-with-resources closes the
            // response.
            return response.body().string();
        }else{
            return "";
        }
        }
    }

    //POST请求
    //同步方法
    public String doPostByKeyValue(String url, RequestBody body) throws IOException {
        // Same contract as doGet, except that the caller builds the body, so its encoding and
        // content type come from there.
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        try (Response response = client.newCall(request).execute()) {
        if(response.isSuccessful()){
            return response.body().string();
        }else{
            return "";
        }
        }
    }

    //POST请求
    //同步方法
    public String doPostByJson(String url,String json) throws IOException {
        RequestBody body = RequestBody.create(JSON,json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        try (Response response = client.newCall(request).execute()) {
        if(response.isSuccessful()){
            return response.body().string();
        }else{
            return "";
        }
        }
    }



    public interface DownLoadListener{
        public void onSuccess(String msg);
        public void onFailed(String msg);
    }

    //下载文件
    public void downLoadFile(boolean isDown,String fileName,String url,String fileDir,DownLoadListener dListener){
        final File file = new File(fileDir,fileName);
        // Downloads when isDown forces it or the file is absent. Otherwise an existing file of any
        // size counts as done, and onSuccess fires on the caller's thread with no network call.
        if(isDown || !file.exists()) {
            try {
                // A malformed url makes Request.Builder throw here, and the outer catch turns that
                // into a synchronous onFailed.
                Request request = new Request.Builder().url(url).build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call e, IOException ex) {
                        // Runs on OkHttp's thread when the call fails or times out, before any
                        // file is opened.
                        dListener.onFailed("下载失败"+ex.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        InputStream is = null;
                        byte[] buf = new byte[2048];
                        int len = 0;
                        FileOutputStream fos = null;

                        try {
                            // A non-2xx reply closes the response and reports its status code,
                            // such as 下载失败404, and leaves any earlier file untouched.
                            if (!response.isSuccessful()) {
                                response.close();
                                dListener.onFailed("下载失败"+response.code());
                                return;
                            }
                            is = response.body().byteStream();
                            // Opening truncates any existing file, and a failure mid-copy deletes
                            // the partial file, which a later call would take for a finished one.
                            // A missing fileDir fails here with an IOException, reported through
                            // onFailed.
                            fos = new FileOutputStream(file);
                            // Copies in 2048-byte chunks until read returns -1 at the end of the
                            // stream.
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            fos.flush();
                            dListener.onSuccess("下载成功");
                        } catch (IOException ex) {
                            if (fos != null) file.delete();
                            dListener.onFailed("下载失败"+ex.toString());
                        }finally{
                            // Closes whichever streams were opened; a close failure is only
                            // logged, after the listener has already been told the result.
                            try {
                                if(is!=null)
                                    is.close();
                                if(fos!=null)
                                    fos.close();
                            } catch (IOException ex) {
                                LogUtil.e(TAG,ex.toString());
                            }
                        }
                    }
                });
            } catch (Exception e) {
                dListener.onFailed("下载失败"+e.toString());
            }
        }else{
            dListener.onSuccess("下载成功");
        }
    }
}
