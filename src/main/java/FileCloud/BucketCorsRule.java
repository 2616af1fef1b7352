/*
 * Groups one rule made of an origin, methods, a credentials flag, allowed and exposed header
 * strings and a maxAge, under JCE tags 1 to 6. readFrom takes every tag as optional. writeTo skips
 * null strings but always writes the boolean and the long. display labels three fields in
 * snake_case (allow_headers, expose_headers, max_age), which differ from the Java names.
 */
package FileCloud;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class BucketCorsRule extends JceStruct implements Cloneable {

    public String origin = "";
    public String methods = "";
    public boolean credentials = false;
    public String allowHeaders = "";
    public String exposeHeaders = "";
    public long maxAge = 0;

    public BucketCorsRule() {
    }

    @Override
    public void readFrom(JceInputStream _jceInputStream) {
        // Strings are read as optional with no fallback argument, while the boolean and long reads
        // below pass their current values as fallbacks.
        this.origin = _jceInputStream.readString(1, false);
        this.methods = _jceInputStream.readString(2, false);
        // Passing the current value as the fallback means a missing tag 3 keeps credentials false
        // on a new instance.
        this.credentials = _jceInputStream.read(this.credentials, 3, false);
        this.allowHeaders = _jceInputStream.readString(4, false);
        this.exposeHeaders = _jceInputStream.readString(5, false);
        // maxAge keeps 0 on a new instance when tag 6 is absent.
        this.maxAge = _jceInputStream.read(maxAge, 6, false);
    }

    @Override
    public void writeTo(JceOutputStream _jceOutputStream) {
        if (this.origin != null) {
            _jceOutputStream.write(this.origin, 1);
        }
        if (this.methods != null) {
            _jceOutputStream.write(this.methods, 2);
        }
        // credentials and maxAge are primitives and are written unconditionally, so they always
        // appear in the output, even as false and 0.
        _jceOutputStream.write(this.credentials, 3);
        if (this.allowHeaders != null) {
            _jceOutputStream.write(this.allowHeaders, 4);
        }
        if (this.exposeHeaders != null) {
            _jceOutputStream.write(this.exposeHeaders, 5);
        }
        _jceOutputStream.write(this.maxAge, 6);
    }

    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.origin, "origin");
        _ds.display(this.methods, "methods");
        _ds.display(this.credentials, "credentials");
        // These labels are snake_case and do not match the Java field names allowHeaders,
        // exposeHeaders and maxAge.
        _ds.display(this.allowHeaders, "allow_headers");
        _ds.display(this.exposeHeaders, "expose_headers");
        _ds.display(this.maxAge, "max_age");
    }

    /**
     * Cloneable is implemented, so the catch is not expected to run; if it did, null would be
     * returned unless assertions are enabled.
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            assert (false);
        }
        return o;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        BucketCorsRule other = (BucketCorsRule) obj;
        return JceUtil.equals(this.origin, other.origin)
                && JceUtil.equals(this.methods, other.methods)
                && JceUtil.equals(this.credentials, other.credentials)
                && JceUtil.equals(this.allowHeaders, other.allowHeaders)
                && JceUtil.equals(this.exposeHeaders, other.exposeHeaders)
                && JceUtil.equals(this.maxAge, other.maxAge);
    }

    @Override
    public int hashCode() {
        try {
            throw new Exception("Need define key first!");
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }
}
