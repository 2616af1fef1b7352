// Stand-in for the Tencent TAF JCE codec (com.qq.taf.jce, not served by any registry): the readable dump.
package com.qq.taf.jce;

import java.util.Collection;
import java.util.Map;

/**
 * Appends "name: value" lines, indented two spaces per level. Structs, lists and maps open a block
 * ("name: {", "name: [n]") whose members sit one level deeper; list items have no name.
 */
public class JceDisplayer {

    private final StringBuilder sb;
    private final int level;

    public JceDisplayer(StringBuilder sb, int level) {
        this.sb = sb;
        this.level = level;
    }

    private void line(int lvl, String fieldName, String text) {
        for (int i = 0; i < lvl; i++) {
            // Indents two spaces per level here; the JCE library's displayer indents with a tab
            // per level.
            sb.append("  ");
        }
        if (fieldName != null) {
            sb.append(fieldName).append(": ");
        }
        sb.append(text).append('\n');
    }

    public JceDisplayer display(boolean value, String fieldName) {
        line(level, fieldName, String.valueOf(value));
        return this;
    }

    public JceDisplayer display(byte value, String fieldName) {
        line(level, fieldName, String.valueOf(value));
        return this;
    }

    public JceDisplayer display(short value, String fieldName) {
        line(level, fieldName, String.valueOf(value));
        return this;
    }

    public JceDisplayer display(int value, String fieldName) {
        line(level, fieldName, String.valueOf(value));
        return this;
    }

    public JceDisplayer display(long value, String fieldName) {
        line(level, fieldName, String.valueOf(value));
        return this;
    }

    public JceDisplayer display(float value, String fieldName) {
        line(level, fieldName, String.valueOf(value));
        return this;
    }

    public JceDisplayer display(double value, String fieldName) {
        line(level, fieldName, String.valueOf(value));
        return this;
    }

    public JceDisplayer display(String value, String fieldName) {
        line(level, fieldName, value == null ? "null" : value);
        return this;
    }

    public JceDisplayer display(byte[] value, String fieldName) {
        if (value == null) {
            line(level, fieldName, "null");
            return this;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b & 0xff));
        }
        line(level, fieldName, "[" + value.length + "] " + hex);
        return this;
    }

    public JceDisplayer display(JceStruct value, String fieldName) {
        if (value == null) {
            line(level, fieldName, "null");
            return this;
        }
        line(level, fieldName, "{");
        value.display(sb, level + 1);
        line(level, null, "}");
        return this;
    }

    public JceDisplayer display(Collection<?> value, String fieldName) {
        if (value == null) {
            line(level, fieldName, "null");
            return this;
        }
        line(level, fieldName, "[" + value.size() + "]");
        JceDisplayer inner = new JceDisplayer(sb, level + 1);
        for (Object o : value) {
            inner.display(o, null);
        }
        return this;
    }

    public JceDisplayer display(Map<?, ?> value, String fieldName) {
        if (value == null) {
            line(level, fieldName, "null");
            return this;
        }
        line(level, fieldName, "{" + value.size() + "}");
        JceDisplayer inner = new JceDisplayer(sb, level + 1);
        for (Map.Entry<?, ?> e : value.entrySet()) {
            inner.display(e.getValue(), String.valueOf(e.getKey()));
        }
        return this;
    }

    /** Displays a value whose type is known only at run time (list items, map values). */
    public JceDisplayer display(Object value, String fieldName) {
        if (value instanceof JceStruct) {
            return display((JceStruct) value, fieldName);
        } else if (value instanceof Collection) {
            return display((Collection<?>) value, fieldName);
        } else if (value instanceof Map) {
            return display((Map<?, ?>) value, fieldName);
        } else if (value instanceof byte[]) {
            return display((byte[]) value, fieldName);
        }
        line(level, fieldName, String.valueOf(value));
        return this;
    }
}
