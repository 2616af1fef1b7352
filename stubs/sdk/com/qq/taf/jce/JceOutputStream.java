// Stand-in for the Tencent TAF JCE codec (com.qq.taf.jce, not served by any registry): the encoder.
package com.qq.taf.jce;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/** Writes tagged values in the format described in {@link JceType}. */
public class JceOutputStream {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public JceOutputStream() {
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    private void head(int type, int tag) {
        // An out-of-range tag throws IllegalArgumentException here; the JCE library throws its
        // JceEncodeException.
        if (tag < 0 || tag > 255) {
            throw new IllegalArgumentException("tag out of range: " + tag);
        }
        if (tag < 15) {
            out.write((tag << 4) | type);
        } else {
            out.write((15 << 4) | type);
            out.write(tag);
        }
    }

    private void raw(long v, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (v >>> (8 * i)) & 0xff);
        }
    }

    public void write(boolean value, int tag) {
        write((byte) (value ? 1 : 0), tag);
    }

    public void write(byte value, int tag) {
        write((long) value, tag);
    }

    public void write(short value, int tag) {
        write((long) value, tag);
    }

    public void write(int value, int tag) {
        write((long) value, tag);
    }

    public void write(long value, int tag) {
        if (value == 0) {
            head(JceType.ZERO, tag);
        } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            head(JceType.BYTE, tag);
            raw(value, 1);
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            head(JceType.SHORT, tag);
            raw(value, 2);
        } else if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            head(JceType.INT, tag);
            raw(value, 4);
        } else {
            head(JceType.LONG, tag);
            raw(value, 8);
        }
    }

    public void write(float value, int tag) {
        head(JceType.FLOAT, tag);
        raw(Float.floatToIntBits(value), 4);
    }

    public void write(double value, int tag) {
        head(JceType.DOUBLE, tag);
        raw(Double.doubleToLongBits(value), 8);
    }

    public void write(String value, int tag) {
        byte[] b = value.getBytes(StandardCharsets.UTF_8);
        head(JceType.STRING, tag);
        // The length goes out as a tag-0 integer here; the JCE library writes STRING1 with a
        // one-byte length for up to 255 bytes, else STRING4 with a four-byte length.
        write(b.length, 0);
        out.write(b, 0, b.length);
    }

    public void write(byte[] value, int tag) {
        head(JceType.BYTES, tag);
        // The JCE library writes a byte array as SIMPLE_LIST followed by a BYTE head and a length;
        // here it is a BYTES head and a tag-0 integer length.
        write(value.length, 0);
        out.write(value, 0, value.length);
    }

    public void write(JceStruct value, int tag) {
        head(JceType.STRUCT_BEGIN, tag);
        value.writeTo(this);
        head(JceType.STRUCT_END, 0);
    }

    public void write(Collection<?> value, int tag) {
        head(JceType.LIST, tag);
        write(value.size(), 0);
        for (Object o : value) {
            write(o, 0);
        }
    }

    public void write(Map<?, ?> value, int tag) {
        head(JceType.MAP, tag);
        write(value.size(), 0);
        for (Map.Entry<?, ?> e : value.entrySet()) {
            write(e.getKey(), 0);
            write(e.getValue(), 1);
        }
    }

    /** Writes a value whose type is known only at run time (list elements, map keys and values). */
    public void write(Object value, int tag) {
        if (value == null) {
            throw new IllegalArgumentException("cannot write null at tag " + tag);
        } else if (value instanceof Boolean) {
            write(((Boolean) value).booleanValue(), tag);
        } else if (value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long) {
            write(((Number) value).longValue(), tag);
        } else if (value instanceof Float) {
            write(((Float) value).floatValue(), tag);
        } else if (value instanceof Double) {
            write(((Double) value).doubleValue(), tag);
        } else if (value instanceof String) {
            write((String) value, tag);
        } else if (value instanceof byte[]) {
            write((byte[]) value, tag);
        } else if (value instanceof JceStruct) {
            write((JceStruct) value, tag);
        } else if (value instanceof Collection) {
            write((Collection<?>) value, tag);
        } else if (value instanceof Map) {
            write((Map<?, ?>) value, tag);
        } else {
            throw new IllegalArgumentException("cannot write " + value.getClass().getName());
        }
    }
}
