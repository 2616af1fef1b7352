// Stand-in for the Tencent TAF JCE codec (com.qq.taf.jce, not served by any registry): the decoder.
package com.qq.taf.jce;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads tagged values in the format described in {@link JceType}. Fields are looked up by tag in
 * ascending order: lower unknown tags are skipped, a missing field gives the caller's default (null for
 * objects), or an error when it is required. Collections and structs are decoded after the prototype
 * the caller passes (a list's first element, a map's first entry, a struct's class).
 */
public class JceInputStream {

    private final byte[] buf;
    private int pos;

    public JceInputStream(byte[] data) {
        this.buf = data;
    }

    // ---- heads and skipping ----

    private int u8() {
        if (pos >= buf.length) {
            throw new IllegalStateException("unexpected end of JCE data");
        }
        return buf[pos++] & 0xff;
    }

    private long raw(int bytes) {
        long v = 0;
        for (int i = 0; i < bytes; i++) {
            v = (v << 8) | u8();
        }
        return v;
    }

    /** Moves to the field with this tag; returns its type with the head consumed, or -1 if absent. */
    private int find(int tag, boolean isRequired) {
        while (pos < buf.length) {
            int start = pos;
            int head = u8();
            int type = head & 0x0f;
            int t = head >>> 4;
            if (t == 15) {
                t = u8();
            }
            if (type == JceType.STRUCT_END || t > tag) {
                pos = start;
                break;
            }
            if (t == tag) {
                return type;
            }
            skip(type);
        }
        if (isRequired) {
            // Failures throw IllegalStateException here, whereas the JCE library throws its
            // JceDecodeException.
            throw new IllegalStateException("required JCE field missing, tag " + tag);
        }
        return -1;
    }

    private void skip(int type) {
        switch (type) {
            case JceType.ZERO:
            case JceType.STRUCT_END:
                break;
            case JceType.BYTE:
                pos += 1;
                break;
            case JceType.SHORT:
                pos += 2;
                break;
            case JceType.INT:
            case JceType.FLOAT:
                pos += 4;
                break;
            case JceType.LONG:
            case JceType.DOUBLE:
                pos += 8;
                break;
            case JceType.STRING:
            case JceType.BYTES:
                pos += size();
                break;
            case JceType.LIST:
            case JceType.MAP: {
                int n = size() * (type == JceType.MAP ? 2 : 1);
                for (int i = 0; i < n; i++) {
                    skip(find(i % 2 == 0 || type == JceType.LIST ? 0 : 1, true));
                }
                break;
            }
            case JceType.STRUCT_BEGIN:
                skipToStructEnd();
                break;
            default:
                throw new IllegalStateException("bad JCE type " + type);
        }
    }

    private void skipToStructEnd() {
        while (true) {
            int head = u8();
            int type = head & 0x0f;
            if ((head >>> 4) == 15) {
                u8();
            }
            if (type == JceType.STRUCT_END) {
                return;
            }
            skip(type);
        }
    }

    private int size() {
        long n = integer(find(0, true));
        if (n < 0 || n > buf.length - pos + 1L) {
            throw new IllegalStateException("bad JCE length " + n);
        }
        return (int) n;
    }

    private long integer(int type) {
        switch (type) {
            case JceType.ZERO:
                return 0;
            case JceType.BYTE:
                return (byte) raw(1);
            case JceType.SHORT:
                return (short) raw(2);
            case JceType.INT:
                return (int) raw(4);
            case JceType.LONG:
                return raw(8);
            default:
                throw new IllegalStateException("JCE type " + type + " is not an integer");
        }
    }

    private long integer(int type, long min, long max) {
        long v = integer(type);
        if (v < min || v > max) {
            throw new IllegalStateException("JCE integer out of range: " + v);
        }
        return v;
    }

    private double real(int type) {
        if (type == JceType.FLOAT) {
            return Float.intBitsToFloat((int) raw(4));
        } else if (type == JceType.DOUBLE) {
            return Double.longBitsToDouble(raw(8));
        }
        return integer(type);
    }

    private byte[] bytes(int type, int expected) {
        if (type != expected) {
            throw new IllegalStateException("JCE type " + type + ", expected " + expected);
        }
        int n = size();
        byte[] b = new byte[n];
        System.arraycopy(buf, pos, b, 0, n);
        pos += n;
        return b;
    }

    // ---- values after their head ----

    /** Decodes one value of the given wire type after the prototype; a null prototype decodes by type. */
    private Object value(Object proto, int type) {
        // Integer fields here accept any integer wire type whose value fits, and float or double
        // fields also accept integers; the JCE library accepts only ZERO and wire types no wider
        // than the field (FLOAT or DOUBLE for a double) and throws on the rest.
        if (proto instanceof Boolean) {
            return integer(type) != 0;
        } else if (proto instanceof Byte) {
            return (byte) integer(type, Byte.MIN_VALUE, Byte.MAX_VALUE);
        } else if (proto instanceof Short) {
            return (short) integer(type, Short.MIN_VALUE, Short.MAX_VALUE);
        } else if (proto instanceof Integer) {
            return (int) integer(type, Integer.MIN_VALUE, Integer.MAX_VALUE);
        } else if (proto instanceof Long) {
            return integer(type);
        } else if (proto instanceof Float) {
            return (float) real(type);
        } else if (proto instanceof Double) {
            return real(type);
        } else if (proto instanceof String) {
            // Strings must carry this stub's STRING type with a tag-0 integer length; the JCE
            // library reads STRING1 (one-byte length) or STRING4 (four-byte length).
            return new String(bytes(type, JceType.STRING), StandardCharsets.UTF_8);
        } else if (proto instanceof byte[]) {
            return bytes(type, JceType.BYTES);
        } else if (proto instanceof JceStruct) {
            return struct((JceStruct) proto, type);
        } else if (proto instanceof List) {
            return list((List<?>) proto, type);
        } else if (proto instanceof Map) {
            return map((Map<?, ?>) proto, type);
        } else if (proto != null) {
            // Arrays other than byte[] are refused here; the JCE library reads int[], long[],
            // object arrays and the like from a LIST.
            throw new IllegalArgumentException("cannot read " + proto.getClass().getName());
        }
        switch (type) {
            case JceType.FLOAT:
                return (float) real(type);
            case JceType.DOUBLE:
                return real(type);
            case JceType.STRING:
                return value("", type);
            case JceType.BYTES:
                return bytes(type, type);
            case JceType.LIST:
                return list(new ArrayList<Object>(), type);
            case JceType.MAP:
                return map(new HashMap<Object, Object>(), type);
            case JceType.STRUCT_BEGIN:
                throw new IllegalStateException("a struct needs a prototype to be read");
            default:
                long v = integer(type);
                return type == JceType.LONG ? (Object) v : (Object) (int) v;
        }
    }

    private JceStruct struct(JceStruct proto, int type) {
        if (type != JceType.STRUCT_BEGIN) {
            throw new IllegalStateException("JCE type " + type + " is not a struct");
        }
        JceStruct s;
        try {
            s = proto.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + proto.getClass().getName(), e);
        }
        s.readFrom(this);
        skipToStructEnd();
        return s;
    }

    private List<Object> list(List<?> proto, int type) {
        if (type != JceType.LIST) {
            throw new IllegalStateException("JCE type " + type + " is not a list");
        }
        Object elem = proto.isEmpty() ? null : proto.get(0);
        int n = size();
        List<Object> result = new ArrayList<Object>(n);
        for (int i = 0; i < n; i++) {
            result.add(value(elem, find(0, true)));
        }
        return result;
    }

    private Map<Object, Object> map(Map<?, ?> proto, int type) {
        if (type != JceType.MAP) {
            throw new IllegalStateException("JCE type " + type + " is not a map");
        }
        Object k = null;
        Object v = null;
        if (!proto.isEmpty()) {
            Map.Entry<?, ?> e = proto.entrySet().iterator().next();
            k = e.getKey();
            v = e.getValue();
        }
        int n = size();
        Map<Object, Object> result = new HashMap<Object, Object>();
        for (int i = 0; i < n; i++) {
            Object key = value(k, find(0, true));
            result.put(key, value(v, find(1, true)));
        }
        return result;
    }

    // ---- public reads: the default comes back when an optional field is absent ----

    public boolean read(boolean d, int tag, boolean isRequired) {
        int t = find(tag, isRequired);
        return t < 0 ? d : (Boolean) value(Boolean.FALSE, t);
    }

    public byte read(byte d, int tag, boolean isRequired) {
        int t = find(tag, isRequired);
        return t < 0 ? d : (Byte) value(d, t);
    }

    public short read(short d, int tag, boolean isRequired) {
        int t = find(tag, isRequired);
        return t < 0 ? d : (Short) value(d, t);
    }

    public int read(int d, int tag, boolean isRequired) {
        int t = find(tag, isRequired);
        return t < 0 ? d : (Integer) value(d, t);
    }

    public long read(long d, int tag, boolean isRequired) {
        int t = find(tag, isRequired);
        return t < 0 ? d : (Long) value(d, t);
    }

    public float read(float d, int tag, boolean isRequired) {
        int t = find(tag, isRequired);
        return t < 0 ? d : (Float) value(d, t);
    }

    public double read(double d, int tag, boolean isRequired) {
        int t = find(tag, isRequired);
        return t < 0 ? d : (Double) value(d, t);
    }

    public String readString(int tag, boolean isRequired) {
        int t = find(tag, isRequired);
        return t < 0 ? null : (String) value("", t);
    }

    public byte[] read(byte[] d, int tag, boolean isRequired) {
        int t = find(tag, isRequired);
        // Byte arrays must carry this stub's BYTES type; the JCE library reads them from
        // SIMPLE_LIST (a BYTE head, a length, then the bytes) and also from a LIST of bytes.
        return t < 0 ? null : bytes(t, JceType.BYTES);
    }

    /** Reads a struct of the prototype's class (a new instance); null when absent. */
    public JceStruct read(JceStruct proto, int tag, boolean isRequired) {
        int t = find(tag, isRequired);
        return t < 0 ? null : struct(proto, t);
    }

    /** Reads a value shaped like the prototype (boxed primitive, String, byte[], struct, List, Map). */
    public Object read(Object proto, int tag, boolean isRequired) {
        int t = find(tag, isRequired);
        return t < 0 ? null : value(proto, t);
    }
}
