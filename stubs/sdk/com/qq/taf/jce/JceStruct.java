// Stand-in for the Tencent TAF JCE codec (com.qq.taf.jce, not served by any registry): a small working
// tag-type-value codec written from the FileCloud structs' calls.
package com.qq.taf.jce;

/** A struct that writes its fields to, and reads them from, a JCE stream by tag. */
public abstract class JceStruct implements java.io.Serializable {

    public abstract void writeTo(JceOutputStream os);

    public abstract void readFrom(JceInputStream is);

    /** Appends one readable "name: value" line per field at the given indent level. */
    public abstract void display(StringBuilder sb, int level);
}
