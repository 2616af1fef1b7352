// Stand-in for the Tencent TAF JCE codec (com.qq.taf.jce, not served by any registry): the wire types.
package com.qq.taf.jce;

/**
 * Wire format: every value starts with a head byte, high nibble = tag, low nibble = type; a tag of 15
 * or more puts 15 in the nibble and the tag in a second byte. Then the value:
 * ZERO none; BYTE 1 byte; SHORT 2; INT 4; LONG 8 (integers take the smallest type that holds them);
 * FLOAT 4; DOUBLE 8; STRING int length (as a tag-0 integer) + UTF-8 bytes;
 * BYTES int length + raw bytes; LIST int size + elements at tag 0;
 * MAP int size + key at tag 0, value at tag 1 per entry; STRUCT_BEGIN fields ... STRUCT_END (tag 0).
 */
final class JceType {
    static final int BYTE = 0;
    static final int SHORT = 1;
    static final int INT = 2;
    static final int LONG = 3;
    static final int FLOAT = 4;
    static final int DOUBLE = 5;
    static final int STRING = 6;
    /**
     * In the JCE library MAP through ZERO are each one higher, so data written here does not
     * decode there.
     */
    static final int MAP = 7;
    static final int LIST = 8;
    static final int STRUCT_BEGIN = 9;
    static final int STRUCT_END = 10;
    static final int ZERO = 11;
    static final int BYTES = 12;

    private JceType() {
    }
}
