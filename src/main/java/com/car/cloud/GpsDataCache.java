/*
 * Keeps one file per key in a directory and mirrors it in an access-ordered LinkedHashMap of key
 * to length with a running byte total. get and put touch the map so that its order runs from least
 * to most recently used, and trim deletes from the front until the total fits. The constructor
 * rebuilds the map from the files already present, ordered by modification time, which get
 * refreshes on each hit so the order carries over restarts. Instance methods lock the instance;
 * init and getInstance lock the class.
 */
package com.car.cloud;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Disk cache of downloaded GPS track files, keyed by serial + day (e.g. "SN0001" + "2024-05-01").
 * Files live under the app's cache directory and survive restarts. Once the total size passes the
 * limit given to init, the least recently used entries are deleted. All methods are thread-safe.
 */
public final class GpsDataCache {

    private static final String TAG = "Car_GpsDataCache";
    /**
     * Replaced by each init; a reference fetched earlier still works on the same directory but
     * keeps its own map and total.
     */
    private static GpsDataCache instance;

    private final File dir;
    private final long maxBytes;
    // key -> file length, in access order (eldest first)
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Sum of the lengths in entries; remove, put and trim keep it in step with the map.
     */
    private long totalBytes = 0;

    private GpsDataCache(File dir, long maxBytes) {
        this.dir = dir;
        this.maxBytes = maxBytes;
        // If the directory cannot be created, listFiles returns null and the cache starts empty;
        // put then fails to write and stores nothing.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
        }
        File[] files = dir.listFiles();
        if (files != null) {
            // Oldest first, so the access order starts as the modification order.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File f : files) {
                // Names that are not hex plus ".gps" give null; such files stay on disk but are
                // neither tracked nor counted.
                String key = fileToKey(f.getName());
                if (f.isFile() && key != null) {
                    entries.put(key, f.length());
                    totalBytes += f.length();
                }
            }
        }
        // A smaller limit than before deletes the oldest files at start-up.
        trim();
    }

    /**
     * Creates the process-wide cache in getCacheDir()/gpsdata with a limit of maxBytes. A later
     * call replaces the instance (the files stay).
     */
    public static synchronized void init(Context context, int maxBytes) {
        // maxBytes is an int, so the limit is at most Integer.MAX_VALUE bytes.
        instance = new GpsDataCache(new File(context.getCacheDir(), "gpsdata"), maxBytes);
    }

    /**
     * Null until init has run.
     */
    public static synchronized GpsDataCache getInstance() {
        return instance;
    }

    /**
     * Returns the cached bytes for key, or null if there are none (or they cannot be read).
     */
    public synchronized byte[] get(String key) {
        // get (not containsKey) so the entry becomes the most recently used
        if (key == null || entries.get(key) == null) {
            return null;
        }
        File f = new File(dir, keyToFile(key));
        // Sized from the file's current length, not the stored one; a vanished file has length 0,
        // FileInputStream throws, and the entry is removed.
        byte[] data = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            int off = 0;
            // read may return fewer bytes than asked, so the loop runs until the buffer is full or
            // the stream ends early.
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            if (off != data.length) {
                throw new IOException("short read " + off + "/" + data.length);
            }
        } catch (IOException e) {
            Log.w(TAG, "read " + key + " failed: " + e);
            // An unreadable file is dropped from the map, the total and the disk, so the next get
            // is a plain miss.
            remove(key);
            return null;
        }
        // Refreshing the modification time keeps the on-disk order in step with access order for
        // the next start-up.
        f.setLastModified(System.currentTimeMillis());
        return data;
    }

    /**
     * Stores data under key, replacing an older entry, then evicts least recently used entries
     * while the total exceeds the limit. A null key or data is ignored.
     */
    public synchronized void put(String key, byte[] data) {
        if (key == null || data == null) {
            return;
        }
        // Removing first subtracts the old length, so replacing a 10 KB entry with a 4 KB one
        // changes the total by -6 KB instead of counting both.
        remove(key);
        File f = new File(dir, keyToFile(key));
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        } catch (IOException e) {
            Log.w(TAG, "write " + key + " failed: " + e);
            // The partial file is deleted, and since the old entry was already removed, the key is
            // now absent altogether.
            f.delete();
            return;
        }
        entries.put(key, (long) data.length);
        totalBytes += data.length;
        // If data alone exceeds maxBytes, trim evicts everything including this entry, so a later
        // get returns null for it.
        trim();
    }

    private void remove(String key) {
        Long len = entries.remove(key);
        if (len != null) {
            totalBytes -= len;
            new File(dir, keyToFile(key)).delete();
        }
    }

    private void trim() {
        Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
        // Iteration starts at the least recently used entry and stops as soon as the total is
        // within the limit.
        while (totalBytes > maxBytes && it.hasNext()) {
            Map.Entry<String, Long> e = it.next();
            totalBytes -= e.getValue();
            new File(dir, keyToFile(e.getKey())).delete();
            // Removing through the iterator keeps the access-ordered map consistent during the
            // walk.
            it.remove();
        }
    }

    // File names are the hex of the key's UTF-8 bytes, so any key makes a valid name.
    private static String keyToFile(String key) {
        byte[] b = key.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(b.length * 2 + 4);
        for (byte x : b) {
            // Each byte becomes two lowercase hex digits, e.g. "SN" (0x53, 0x4e) gives "534e.gps".
            sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        }
        return sb.append(".gps").toString();
    }

    private static String fileToKey(String name) {
        // Rejects names without the suffix or with an odd number of hex digits, e.g. "abc.gps".
        if (!name.endsWith(".gps") || (name.length() - 4) % 2 != 0) {
            return null;
        }
        int n = (name.length() - 4) / 2;
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            int hi = Character.digit(name.charAt(2 * i), 16);
            int lo = Character.digit(name.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            b[i] = (byte) ((hi << 4) | lo);
        }
        // Inverse of keyToFile: "534e.gps" gives "SN"; bytes that are not valid UTF-8 decode with
        // replacement characters rather than failing.
        return new String(b, StandardCharsets.UTF_8);
    }
}
