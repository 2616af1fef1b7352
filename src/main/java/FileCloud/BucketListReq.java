/*
 * Request struct with a required stAuth at tag 1, a required startpath at tag 2 and a required num
 * at tag 3, then an optional order flag and content string at tags 4 and 5. Unlike the other
 * request structs, auth sits at tag 1 and is mandatory. readFrom fails unless tags 1 to 3 are
 * present, which is why writeTo writes them without null checks.
 */
package FileCloud;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class BucketListReq extends JceStruct implements Cloneable {

    public stAuth auth = null;
    public String startpath = "";
    public long num = 0;
    public boolean order = false;
    public String content = "";

    /**
     * Type sample for decoding tag 1, shared by all instances.
     */
    static stAuth defaultAuth = new stAuth();

    public BucketListReq() {
    }

    @Override
    public void readFrom(JceInputStream _jceInputStream) {
        // The required flag is true for tags 1 to 3, so a stream missing any of them fails to
        // decode instead of falling back to the field defaults.
        this.auth = (stAuth) _jceInputStream.read(defaultAuth, 1, true);
        this.startpath = _jceInputStream.readString(2, true);
        this.num = _jceInputStream.read(this.num, 3, true);
        // order and content are optional; a missing tag 4 keeps order at false on a new instance.
        this.order = _jceInputStream.read(this.order, 4, false);
        this.content = _jceInputStream.readString(5, false);
    }

    @Override
    public void writeTo(JceOutputStream _jceOutputStream) {
        // auth starts as null, so it has to be assigned before encoding for the receiving readFrom
        // to find its required tag 1.
        _jceOutputStream.write(this.auth, 1);
        _jceOutputStream.write(this.startpath, 2);
        _jceOutputStream.write(this.num, 3);
        // order is written unconditionally even though readFrom treats tag 4 as optional.
        _jceOutputStream.write(this.order, 4);
        // content is the only field here with a null check, matching its optional read at tag 5.
        if (this.content != null) {
            _jceOutputStream.write(this.content, 5);
        }
    }

    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.auth, "auth");
        _ds.display(this.startpath, "startpath");
        _ds.display(this.num, "num");
        _ds.display(this.order, "order");
        _ds.display(this.content, "content");
    }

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

    /**
     * Fields are compared in tag order from auth to content, and the && chain stops at the first
     * mismatch.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        BucketListReq other = (BucketListReq) obj;
        return JceUtil.equals(this.auth, other.auth)
                && JceUtil.equals(this.startpath, other.startpath)
                && JceUtil.equals(this.num, other.num)
                && JceUtil.equals(this.order, other.order)
                && JceUtil.equals(this.content, other.content);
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
