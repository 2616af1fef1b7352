// Stand-in for the Tencent TAF JCE codec (com.qq.taf.jce, not served by any registry): field comparison.
package com.qq.taf.jce;

import java.util.Objects;

/** Null-safe field comparison as the generated structs' equals() call it. */
public final class JceUtil {

    private JceUtil() {
    }

    public static boolean equals(boolean a, boolean b) {
        return a == b;
    }

    public static boolean equals(int a, int b) {
        return a == b;
    }

    public static boolean equals(long a, long b) {
        return a == b;
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
