/*
 * Singleton that pairs an LruCache of bitmaps with a pending set and a failure map, all guarded by
 * the cache's monitor. loadBitmap checks them under that lock, queues at most one decode per key
 * on a single low-priority daemon thread, and that thread records the result under the same lock
 * before posting the callback to the main looper. Images are decoded with a power-of-two sample
 * size and then scaled by fit; videos take one frame, scaled the same way.
 */
package com.car.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;

import com.car.common.util.FileTypes;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads thumbnails of local image and video files off the main thread into a memory cache shared
 * by the whole app.
 *
 * {@link #loadBitmap(String, String, int)} answers at once from the cache. On a miss it returns
 * null and decodes the file on a worker thread; when the bitmap is cached, every registered
 * {@link ThumbnailListener} hears {@link ThumbnailListener#onThumbnailCacheDone} on the main
 * looper, and the next call returns it. When a file cannot be decoded the listeners hear it once
 * with a null bitmap; it is not tried again until its size or modification time changes.
 */
public final class BitmapLoader {

    private static final String TAG = "BitmapLoader";

    /** Longest side a thumbnail is sampled down to, per MediaStore thumbnail kind. */
    private static final int MICRO_SIZE = 256;
    private static final int MINI_SIZE = 512;
    private static final int FULL_SCREEN_SIZE = 1024;

    public interface ThumbnailListener {
        /**
         * A thumbnail asked for with {@link BitmapLoader#loadBitmap} is now in the cache. The
         * arguments are the ones given to that call, and the decoded bitmap, or null when the
         * file could not be decoded.
         */
        void onThumbnailCacheDone(String parent, String path, int kind, Bitmap bitmap);
    }

    private static BitmapLoader instance;

    /**
     * Copy-on-write so listeners can be added or removed from any thread, even inside
     * onThumbnailCacheDone.
     */
    private final CopyOnWriteArrayList<ThumbnailListener> listeners =
            new CopyOnWriteArrayList<ThumbnailListener>();
    /** Guarded by itself, together with pending and failed. Sized in kilobytes. */
    private final LruCache<String, Bitmap> cache;
    /**
     * Keys whose decode is queued or running; a second request for the same key returns null
     * without queuing another.
     */
    private final Set<String> pending = new HashSet<String>();
    /** Key to the size and time stamp the file had when it could not be decoded. */
    private final Map<String, String> failed = new HashMap<String, String>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread decodes one file at a time, in request order; as a daemon it does not keep the
     * process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BitmapLoader");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });

    private BitmapLoader() {
        // Capacity is one eighth of the heap limit in KB, at least 1024 KB; e.g. a 256 MB heap
        // gives 32768 KB.
        int maxKb = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024);
        cache = new LruCache<String, Bitmap>(Math.max(1024, maxKb / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Rounds down to KB but never to zero, so even a tiny bitmap uses some capacity.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    /**
     * Created on first call; the class lock makes concurrent first calls share one instance.
     */
    public static synchronized BitmapLoader getInstance() {
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
    }

    public void addListener(ThumbnailListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(ThumbnailListener listener) {
        listeners.remove(listener);
    }

    /**
     * The cached thumbnail of a file, or null while it is being loaded (or cannot be decoded).
     *
     * @param parent a tag handed back to the listeners: callers pass the file's folder or the
     *               file's path again
     * @param path   the file; a relative path is taken inside {@code parent}
     * @param kind   MediaStore.Images.Thumbnails.MICRO_KIND, MINI_KIND or FULL_SCREEN_KIND: the
     *               size to sample the picture down to
     */
    public Bitmap loadBitmap(final String parent, final String path, final int kind) {
        if (path == null) {
            return null;
        }
        final File file = resolve(parent, path);
        // Kind is part of the key, so one file asked for at two kinds is decoded and cached twice;
        // e.g. kind 1 and "/sdcard/a.jpg" give "1:/sdcard/a.jpg".
        final String key = kind + ":" + file.getPath();
        // Taken before the decode; a missing file gives "0:0", which stays marked failed until the
        // file appears.
        final String stamp = file.length() + ":" + file.lastModified();
        synchronized (cache) {
            Bitmap bitmap = cache.get(key);
            if (bitmap != null) {
                // A bitmap recycled elsewhere is dropped and reloaded rather than handed out.
                if (!bitmap.isRecycled()) {
                    return bitmap;
                }
                cache.remove(key);
            }
            // Skips the decode when this exact file version already failed, or when one is
            // pending, since add returns false for a key already in pending.
            if (stamp.equals(failed.get(key)) || !pending.add(key)) {
                return null;
            }
        }
        // The decode runs outside the lock, so callers of loadBitmap never wait for it.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = decode(file, kind);
                } catch (Throwable e) {
                    // OutOfMemoryError included: the file is only skipped.
                    Log.w(TAG, "decode " + path + " failed", e);
                }
                synchronized (cache) {
                    // pending is cleared before the callback, so a listener that calls loadBitmap
                    // again gets the cached bitmap or, after a failure, null with no new decode.
                    pending.remove(key);
                    if (bitmap == null) {
                        // Stores the stamp taken before the decode; a later edit to the file
                        // changes it and allows a retry.
                        failed.put(key, stamp);
                    } else {
                        failed.remove(key);
                        // put may evict older thumbnails; an evicted one is decoded again on its
                        // next request.
                        cache.put(key, bitmap);
                    }
                }
                final Bitmap done = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ThumbnailListener listener : listeners) {
                            // Every listener hears every finished key, including ones other
                            // callers asked for, so listeners must match on the arguments.
                            listener.onThumbnailCacheDone(parent, path, kind, done);
                        }
                    }
                });
            }
        });
        return null;
    }

    /**
     * A relative path with a null parent stays relative, resolved by File against the working
     * directory.
     */
    private static File resolve(String parent, String path) {
        File file = new File(path);
        if (!file.isAbsolute() && parent != null) {
            file = new File(parent, path);
        }
        return file;
    }

    private static Bitmap decode(File file, int kind) {
        if (!file.isFile()) {
            return null;
        }
        int size = targetSize(kind);
        // Files FileTypes reports as type 2 get a frame through createVideoThumbnail; everything
        // else is decoded as an image.
        if (FileTypes.getType(file.getName()) == 2) {
            // The frame is always taken at MINI_KIND and then passed to fit: a MICRO request
            // shrinks it further, and FULL_SCREEN keeps it as is, since fit never enlarges.
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(file.getPath(),
                    MediaStore.Images.Thumbnails.MINI_KIND);
            return frame == null ? null : fit(frame, size);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode reads the size without allocating pixels; a file that is not a
        // decodable image leaves non-positive dimensions and gives null.
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while a further halving still reaches the target, e.g. a 4000 px side
        // with size 256 stops at 8 (4000/16 = 250 < 256), decoding at 500 px, which fit then
        // brings down to 256.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        return bitmap == null ? null : fit(bitmap, size);
    }

    private static int targetSize(int kind) {
        switch (kind) {
            case MediaStore.Images.Thumbnails.MINI_KIND:
                return MINI_SIZE;
            case MediaStore.Images.Thumbnails.FULL_SCREEN_KIND:
                return FULL_SCREEN_SIZE;
            default:
                // Any other kind, MICRO_KIND included, gets 256.
                return MICRO_SIZE;
        }
    }

    /** Scales down so that the longer side is at most {@code size}, keeping the aspect ratio. */
    private static Bitmap fit(Bitmap bitmap, int size) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int longest = Math.max(w, h);
        if (longest <= size) {
            return bitmap;
        }
        // e.g. 500x300 with size 256 scales by 0.512 to 256x154.
        float scale = (float) size / longest;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        if (scaled != bitmap) {
            // Only the freshly decoded source is recycled, and only when createScaledBitmap made a
            // new bitmap, so the one returned is never recycled.
            bitmap.recycle();
        }
        return scaled;
    }
}
