/*
 * Scans storage roots for media through a native scanner library on a background TaskThread and
 * fans the results out to registered callbacks. startMediaDirScanReq registers the caller and
 * starts the thread on first use. It then builds the root list from external storage plus each
 * SECONDARY_STORAGE entry and queues a MediaScanReq tagged with a new sequence id. During the
 * scan, native code reports folders and files through postEventFromNative. The sequence id drops
 * folder and finish events from requests that a newer one has replaced. onDestroy cancels the
 * scan, clears the callbacks and stops the thread.
 */
package com.car.control.jni;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.car.common.util.Cancelable;
import com.car.common.util.TaskThread;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaDirScanner {
    
    private static final String TAG = "MediaDirScan";
    private static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";
    
    private final static boolean DEBUG = false;
    
    /**
     * These are the event codes postEventFromNative compares against. A native event with any
     * other value is ignored.
     */
    final static int DIR_STRING = 1;
    final static int FILE_STRING = 2;
    
    private static TaskThread sScanThread;
    /**
     * Holds the id of the latest request. Each start increments it.
     */
    private static int sReqSequenceId = 0;
    //私有用户类
    private static class User {
        private  String userName;  
      
        public User(String userName) {
          this.userName = userName;
        }  
      
        public String getUserName() {  
            return userName;  
        }  
    }
    /**
     * Each request clears and refills this one shared list. The same instance is handed to
     * MediaScanReq.
     */
    private static ArrayList  <User> userList = new ArrayList<User>();  

    
    /**
     * Copy-on-write lets the scan thread iterate callbacks while other threads register or remove
     * them, without a ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Callback> sCallbackList;
    
    static {
        Log.v(TAG, "before  loadLibrary scanner");
        // The library must load before the native size call below or any other native method.
        // Without it every scan finishes at once with no file found.
        try {
            System.loadLibrary("scanner");
            Log.v(TAG, "loadLibrary ok");
            // Set minimum file size to pass to java here.
            nativeSetMinSize(500 * 1024);
        } catch (UnsatisfiedLinkError e) {
            // The class still loads when the library is missing. Each later native call catches
            // UnsatisfiedLinkError itself.
            Log.w(TAG, "scanner library missing", e);
        }
        sCallbackList = new CopyOnWriteArrayList<Callback>();
    }
    
    public static void registerCallback(Callback cb) {
        // addIfAbsent keeps a callback registered once, so repeated requests with the same
        // callback do not duplicate its events.
        if (sCallbackList.addIfAbsent(cb)) {
            Log.d(TAG,"sCallbackList add"+cb);
        }
    }

    public static void unregisterCallback(Callback cb) {
        sCallbackList.remove(cb);
    }

    public static void unregisterAllCallback() {
        sCallbackList.clear();
    }
    
    // Return true if the path exists.
    public static boolean checkFileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    public interface Callback {
        void onScanStart();
        void onNewMediaFolder();
        void onNewMediaFile(String path, int seq);
        void onScanFinished();
    }    

    // Starts scanning folder on the scanner thread.
    // This function returns immediately with the new request sequence id.
    public static int startMediaDirScanReq(Callback cb) {
    	// The callback stays registered after its scan finishes, until it is unregistered or
    	// onDestroy runs.
    	MediaDirScanner.registerCallback(cb);

        // Start scanner thread
        if (sScanThread == null) {
            sScanThread = new TaskThread("MediaDirScanner");
            sScanThread.start();
        }
        Log.d(TAG, "startMediaDirScanReq");
        
        File defaultPath = Environment.getExternalStorageDirectory();
        String secondaryStorage = null;
        
        userList.clear();//仅考虑扫描所有外部子卡的根，内部存储的根
        userList.add(new User(defaultPath.getAbsolutePath()));
        
        secondaryStorage = System.getenv(ENV_SECONDARY_STORAGE);
        if (!TextUtils.isEmpty(secondaryStorage)) {
            // Each colon-separated entry becomes its own scan root, appended after external
            // storage.
            final String[] secondaryStorageArray = secondaryStorage.split(":"); 
            for(String s : secondaryStorageArray) {                
                userList.add(new User(s));
            }
        }
        
        Log.i(TAG, "MediaDirScanner will scan these path:");
  
        for(User u: userList) {
            Log.i(TAG, u.getUserName());
        }
        Log.i(TAG, "End scan path");
        
        // The id is pre-incremented, so the first request gets 1. The returned id equals the one
        // queued, so callers can match file events by seq.
        sScanThread.addTask(new MediaScanReq(userList, ++sReqSequenceId));
        return sReqSequenceId;
    }
       

    // Ends scanning and drops all registered callbacks.
    public static void onDestroy() {
        if (sScanThread != null) {
            sScanThread.cancel();        
        }

        // Callbacks are cleared before the thread quits, so events from a scan still winding down
        // reach no caller.
        sCallbackList.clear();
        // Stop scanner thread
        if (sScanThread != null) {
            sScanThread.quit();
        }
        sScanThread = null;
        
        try {
            nativeCancelScanDir(sReqSequenceId);
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "scanner library missing", e);
        }
    }

    // This method is called from native function.
    // Events can be DIR_STRING or FILE_STRING; path is only used for FILE_STRING.
    private static void postEventFromNative(int event, int level, int seq, String path) {
        // Folder events pass only for the current request. File events always pass with their seq,
        // leaving callers to filter.
        if (event == DIR_STRING) {
            if (seq == sReqSequenceId) {
                for (Callback cb : sCallbackList) {
                    cb.onNewMediaFolder();
                }
            }
        } else if (event == FILE_STRING) {
            for (Callback cb : sCallbackList) {
                cb.onNewMediaFile(path, seq);
            }
        }
    }

    private final static class MediaScanReq implements Cancelable {
        private int mReqSeqId;
        ArrayList <User> mArgument;

        MediaScanReq(ArrayList <User> argument, int seqId) {
            mArgument = argument;   
            mReqSeqId = seqId;
        }

        @Override
        public void cancel() {
            try {
                nativeCancelScanDir(0);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "scanner library missing", e);
            }
        }

        @Override
        public void execute() {           
            try {
                Log.d(TAG, "mReqSeqId:" + mReqSeqId);
                // Start new scan                
                for (Callback cb : sCallbackList) {
                    cb.onScanStart();
                }
                // This returns only when the native scan ends. Meanwhile its events arrive through
                // postEventFromNative.
                nativeScanDir(mArgument, mReqSeqId);
            } catch (Exception | UnsatisfiedLinkError e) {
                Log.d(TAG, "scanDir error", e);
            } finally {
                // The finally block runs after an exception or a missing library too. A replaced
                // request gets no finish event. For example, with requests 1 and 2 queued, the id
                // is 2 when request 1 ends, so request 1 gets no finish event.
                if (sReqSequenceId == mReqSeqId) {
                    for (Callback cb : sCallbackList) {
                        cb.onScanFinished();
                    }
                }
            }
        }
    }

    public static native void nativeScanDir(Object argument, int reqId);
    
    // Change minimum file size to pass up to java
    public static native void nativeSetMinSize(int size);

    public static native void nativeCancelScanDir(int reqId);
    
}
