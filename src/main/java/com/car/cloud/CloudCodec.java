/*
 * Static gzip helpers working wholly in memory: encode compresses a byte array and decode inflates
 * it back, each turning bad input into an empty array or null instead of throwing.
 */
package com.car.cloud;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip codec for locally cached server replies (the forum post-list cache).
 */
public final class CloudCodec {

    private CloudCodec() {
    }

    /**
     * Returns the gzip form of data. Never null: an empty array if data is null or compression
     * fails, so a cache written from it is simply empty.
     */
    public static byte[] encode(byte[] data) {
        if (data == null) {
            return new byte[0];
        }
        // A starting guess at the output size; the stream grows if the compressed data turns out
        // larger.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length / 2 + 64);
        try {
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write(data);
            // close finishes the deflater and writes the gzip trailer; reading bos before it would
            // give a truncated stream that decode rejects.
            gz.close();
        } catch (IOException e) {
            return new byte[0];
        }
        return bos.toByteArray();
    }

    /**
     * Returns the bytes gzData was made from, or null if gzData is null, empty or not valid gzip.
     */
    public static byte[] decode(byte[] gzData) {
        if (gzData == null || gzData.length == 0) {
            return null;
        }
        try {
            GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(gzData));
            // Starts at four times the compressed size, e.g. 16 KB for 4 KB of gzip, and grows for
            // higher ratios.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(gzData.length * 4);
            byte[] buf = new byte[8192];
            int n;
            // Reads until end of stream; corrupt or truncated data throws an IOException, which
            // makes the result null.
            while ((n = gz.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            gz.close();
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
