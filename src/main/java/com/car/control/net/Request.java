/*
 * Reads one header block from a stream: key:value lines up to an empty line, stored in a map that
 * getHeader reads with a default. readLine gathers bytes up to a newline in the caller's buffer
 * and decodes them as UTF-8.
 */
package com.car.control.net;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class Request {
    int headerCount = 0;
    Map<String, String> headers = new HashMap<String, String>();

    public String getHeader(String key, String defValue) {
        String value = headers.get(key);
        return value == null ? defValue : value;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(256);

        // HashMap iteration, so headers print in no fixed order.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            sb.append(entry.getKey());
            sb.append(":");
            sb.append(entry.getValue());
            sb.append("\n");
        }

        return sb.toString();
    }

    static Request parse(InputStream input, byte[] readBuffer) throws IOException {
        Request request = new Request();
        Map<String, String> headers = request.headers;
        String line;

        // Splits at the first colon only. "TIPS:a:b" gives key TIPS and value "a:b", and spaces
        // are kept, so "KEY: v" gives " v". A repeated key overwrites the earlier value.
        while ((line = readLine(input, readBuffer)).equals("") == false) {
            String[] kv = line.split(":", 2);

            // A non-empty line without a colon throws a RuntimeException, which the input thread
            // catches and exits on.
            if (kv.length != 2) {
                throw new RuntimeException("Bad header line:" + line);
            }

            Log.d("NetRequest", kv[0] + "=" + kv[1]);
            headers.put(kv[0], kv[1]);
        }

        return request;
    }

    /**
     * Only '\n' ends a line, so a CRLF line keeps its trailing '\r'. A line longer than buf (8192
     * bytes from readLoop) overflows the array and the exception is rethrown.
     */
    static final String readLine(InputStream input, byte[] buf) throws IOException {
        String value = null;
        int ch;
        int i = 0;

        try {
            while ((ch = input.read()) != -1) {
                if (ch == '\n') break;
                buf[i++] = (byte) ch;
            }

            // End of stream, even in the middle of a line, becomes an IOException, so parse never
            // returns null.
            if (ch == -1) {
                Log.d("NetRequest", "throw exception");
                throw new IOException("socket error");
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            Log.w("NetRequest", "Header length is too large:" + ex + "\r\n" + new String(buf, 0, buf.length, "UTF-8"));
            throw ex;
        }

        value = new String(buf, 0, i, "UTF-8");

        return value;
    }

}
