/*
 * Request struct holding an optional stAuth, path, bizAttr, eauth, refers, cnames, bucketType, a
 * BucketVideoInfo, a string-to-string map and blackrefers under JCE tags 0 to 9. Static sample
 * values, with each collection seeded with one empty entry, tell the decoder the element and value
 * types. writeTo mirrors the same tags, omits null references and always writes the two ints.
 * equals compares all ten fields in tag order.
 */
package FileCloud;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class BucketCreateReq extends JceStruct implements Cloneable {

    public stAuth auth = null;
    public String path = "";
    public String bizAttr = "";
    public int eauth = 0;
    public ArrayList<String> refers = null;
    public ArrayList<String> cnames = null;
    public int bucketType = 0;
    public BucketVideoInfo bucketVideoInfo = null;
    public Map<String, String> reservedAttrs = null;
    public ArrayList<String> blackrefers = null;

    static int defaultEauth;
    static int defaultBucketType;
    static stAuth defaultAuth = new stAuth();
    /**
     * Sample list whose single "" entry lets the decoder know tag 4 holds strings; the cnames and
     * blackrefers samples below follow the same pattern for tags 5 and 9.
     */
    static ArrayList<String> defaultRefers = new ArrayList<String>();

    static {
        defaultRefers.add("");
    }
    static ArrayList<String> defaultCnames = new ArrayList<String>();

    static {
        defaultCnames.add("");
    }
    static BucketVideoInfo defaultVideoInfo = new BucketVideoInfo();
    /**
     * Sample map with one "" to "" entry, giving the decoder the key and value types for tag 8.
     */
    static Map<String, String> defaultReservedAttrs = new HashMap<String, String>();

    static {
        defaultReservedAttrs.put("", "");
    }
    static ArrayList<String> defaultBlackrefers = new ArrayList<String>();

    static {
        defaultBlackrefers.add("");
    }

    public BucketCreateReq() {
    }

    @Override
    public void readFrom(JceInputStream _jceInputStream) {
        // Every tag is read as optional, so a stream that carries only some fields still decodes,
        // and the absent ones come from the read calls' fallbacks.
        this.auth = (stAuth) _jceInputStream.read(defaultAuth, 0, false);
        this.path = _jceInputStream.readString(1, false);
        this.bizAttr = _jceInputStream.readString(2, false);
        // The field itself is the fallback, so an absent tag 3 keeps 0 on a fresh instance, or
        // keeps the previous value if the same object is reused for a second readFrom.
        this.eauth = _jceInputStream.read(this.eauth, 3, false);
        this.refers = (ArrayList<String>) _jceInputStream.read(defaultRefers, 4, false);
        this.cnames = (ArrayList<String>) _jceInputStream.read(defaultCnames, 5, false);
        this.bucketType = _jceInputStream.read(bucketType, 6, false);
        this.bucketVideoInfo = (BucketVideoInfo) _jceInputStream.read(defaultVideoInfo, 7, false);
        this.reservedAttrs = (Map<String, String>) _jceInputStream.read(defaultReservedAttrs, 8, false);
        this.blackrefers = (ArrayList<String>) _jceInputStream.read(defaultBlackrefers, 9, false);
    }

    @Override
    public void writeTo(JceOutputStream _jceOutputStream) {
        if (this.auth != null) {
            _jceOutputStream.write(this.auth, 0);
        }
        if (this.path != null) {
            _jceOutputStream.write(this.path, 1);
        }
        if (this.bizAttr != null) {
            _jceOutputStream.write(this.bizAttr, 2);
        }
        // eauth and bucketType are ints and are always written, so a value of 0 is encoded the
        // same way as a value that was never set.
        _jceOutputStream.write(this.eauth, 3);
        if (this.refers != null) {
            _jceOutputStream.write(this.refers, 4);
        }
        if (this.cnames != null) {
            _jceOutputStream.write(this.cnames, 5);
        }
        _jceOutputStream.write(this.bucketType, 6);
        // The video info is encoded as a nested struct at tag 7 only when it is present.
        if (this.bucketVideoInfo != null) {
            _jceOutputStream.write(this.bucketVideoInfo, 7);
        }
        if (this.reservedAttrs != null) {
            _jceOutputStream.write(this.reservedAttrs, 8);
        }
        if (this.blackrefers != null) {
            _jceOutputStream.write(this.blackrefers, 9);
        }
    }

    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.auth, "auth");
        _ds.display(this.path, "path");
        // The display labels use snake_case names such as biz_attr, bucket_type and
        // bucket_video_info instead of the Java field names.
        _ds.display(this.bizAttr, "biz_attr");
        _ds.display(this.eauth, "eauth");
        _ds.display(this.refers, "refers");
        _ds.display(this.cnames, "cnames");
        _ds.display(this.bucketType, "bucket_type");
        _ds.display(this.bucketVideoInfo, "bucket_video_info");
        _ds.display(this.reservedAttrs, "reserved_attrs");
        _ds.display(this.blackrefers, "blackrefers");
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

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        BucketCreateReq other = (BucketCreateReq) obj;
        // The && chain stops at the first differing field, checked in tag order from auth to
        // blackrefers.
        return JceUtil.equals(this.auth, other.auth)
                && JceUtil.equals(this.path, other.path)
                && JceUtil.equals(this.bizAttr, other.bizAttr)
                && JceUtil.equals(this.eauth, other.eauth)
                && JceUtil.equals(this.refers, other.refers)
                && JceUtil.equals(this.cnames, other.cnames)
                && JceUtil.equals(this.bucketType, other.bucketType)
                && JceUtil.equals(this.bucketVideoInfo, other.bucketVideoInfo)
                && JceUtil.equals(this.reservedAttrs, other.reservedAttrs)
                && JceUtil.equals(this.blackrefers, other.blackrefers);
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
