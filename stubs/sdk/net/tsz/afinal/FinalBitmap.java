// Small working replacement for afinal's FinalBitmap (not served by any registry): the project only
// clears its caches, so it keeps the two caches a bitmap loader has (an in-memory LruCache and a
// directory under the app's cache dir) and empties them on request.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

public class FinalBitmap {

    private static FinalBitmap instance;

    private final LruCache<String, Bitmap> memoryCache;
    private final File diskCacheDir;

    private FinalBitmap(Context context) {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
        diskCacheDir = new File(context.getCacheDir(), "afinalCache");
    }

    public static synchronized FinalBitmap create(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (instance == null || !instance.diskCacheDir.getParentFile().equals(app.getCacheDir())) {
            instance = new FinalBitmap(app);
        }
        return instance;
    }

    public void clearMemoryCache() {
        memoryCache.evictAll();
    }

    public void clearDiskCache() {
        deleteContents(diskCacheDir);
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
