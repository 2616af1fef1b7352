/*
 * Groups fifteen JCE-tagged fields at tags 1 to 15, with no tag 0: name, bizAttr, ctime, mtime,
 * eauth, accessUrl, refers, cnames, path, bucketType, videoInfo, reservedAttrs, blackrefers,
 * sourceUrl and innerSourceUrl. readFrom decodes every tag as optional, using static one-element
 * samples for the lists and the map and a shared BucketVideoInfo for tag 11. writeTo mirrors those
 * tags, skips null references and always writes the four numeric fields. The fields overlap
 * BucketCreateReq and BucketCreateRsp, but the tag numbers differ, so one struct's bytes do not
 * decode as another's.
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

public final class BucketInfo extends JceStruct implements Cloneable {

    public String name = "";
    public String bizAttr = "";
    public long ctime = 0;
    public long mtime = 0;
    public int eauth = 0;
    public String accessUrl = "";
    public ArrayList<String> refers = null;
    public ArrayList<String> cnames = null;
    public String path = "";
    public int bucketType = 0;
    public BucketVideoInfo videoInfo = null;
    public Map<String, String> reservedAttrs = null;
    public ArrayList<String> blackrefers = null;
    public String sourceUrl = "";
    public String innerSourceUrl = "";

    static int defaultEauth;
    static int defaultBucketType;
    /**
     * The three one-element sample lists (refers, cnames, blackrefers) and the one-entry sample
     * map only tell the decoder element types; static blocks fill them once at class load, and all
     * instances share them.
     */
    static ArrayList<String> defaultRefers = new ArrayList<String>();

    static {
        defaultRefers.add("");
    }
    static ArrayList<String> defaultCnames = new ArrayList<String>();

    static {
        defaultCnames.add("");
    }
    /**
     * Shared sample passed to readFrom so the stream knows tag 11 holds a BucketVideoInfo.
     */
    static BucketVideoInfo defaultVideoInfo = new BucketVideoInfo();
    static Map<String, String> defaultReservedAttrs = new HashMap<String, String>();

    static {
        defaultReservedAttrs.put("", "");
    }
    static ArrayList<String> defaultBlackrefers = new ArrayList<String>();

    static {
        defaultBlackrefers.add("");
    }

    public BucketInfo() {
    }

    @Override
    public void readFrom(JceInputStream _jceInputStream) {
        // Numbering starts at 1 here, while the request structs put stAuth at 0; changing a tag on
        // only one of readFrom or writeTo breaks the round trip and the decoding of data already
        // encoded.
        this.name = _jceInputStream.readString(1, false);
        this.bizAttr = _jceInputStream.readString(2, false);
        // ctime, mtime, eauth and bucketType each pass their current value as the fallback, so an
        // absent tag leaves the field unchanged, which is 0 on a new instance.
        this.ctime = _jceInputStream.read(ctime, 3, false);
        this.mtime = _jceInputStream.read(mtime, 4, false);
        this.eauth = _jceInputStream.read(eauth, 5, false);
        this.accessUrl = _jceInputStream.readString(6, false);
        this.refers = (ArrayList<String>) _jceInputStream.read(defaultRefers, 7, false);
        this.cnames = (ArrayList<String>) _jceInputStream.read(defaultCnames, 8, false);
        this.path = _jceInputStream.readString(9, false);
        this.bucketType = _jceInputStream.read(bucketType, 10, false);
        // The field is called videoInfo here and bucketVideoInfo in BucketCreateReq; both hold a
        // BucketVideoInfo, at tag 11 here and tag 7 there.
        this.videoInfo = (BucketVideoInfo) _jceInputStream.read(defaultVideoInfo, 11, false);
        this.reservedAttrs = (Map<String, String>) _jceInputStream.read(defaultReservedAttrs, 12, false);
        this.blackrefers = (ArrayList<String>) _jceInputStream.read(defaultBlackrefers, 13, false);
        this.sourceUrl = _jceInputStream.readString(14, false);
        this.innerSourceUrl = _jceInputStream.readString(15, false);
    }

    @Override
    public void writeTo(JceOutputStream _jceOutputStream) {
        if (this.name != null) {
            _jceOutputStream.write(this.name, 1);
        }
        if (this.bizAttr != null) {
            _jceOutputStream.write(this.bizAttr, 2);
        }
        // The numeric fields are written unconditionally, and the string defaults are "" rather
        // than null, so a freshly constructed instance encodes tags 1 to 6, 9, 10, 14 and 15 and
        // omits only tags 7, 8, 11, 12 and 13, whose fields start as null.
        _jceOutputStream.write(this.ctime, 3);
        _jceOutputStream.write(this.mtime, 4);
        _jceOutputStream.write(this.eauth, 5);
        if (this.accessUrl != null) {
            _jceOutputStream.write(this.accessUrl, 6);
        }
        if (this.refers != null) {
            _jceOutputStream.write(this.refers, 7);
        }
        if (this.cnames != null) {
            _jceOutputStream.write(this.cnames, 8);
        }
        if (this.path != null) {
            _jceOutputStream.write(this.path, 9);
        }
        _jceOutputStream.write(this.bucketType, 10);
        if (this.videoInfo != null) {
            _jceOutputStream.write(this.videoInfo, 11);
        }
        if (this.reservedAttrs != null) {
            _jceOutputStream.write(this.reservedAttrs, 12);
        }
        if (this.blackrefers != null) {
            _jceOutputStream.write(this.blackrefers, 13);
        }
        if (this.sourceUrl != null) {
            _jceOutputStream.write(this.sourceUrl, 14);
        }
        if (this.innerSourceUrl != null) {
            _jceOutputStream.write(this.innerSourceUrl, 15);
        }
    }

    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.name, "name");
        _ds.display(this.bizAttr, "biz_attr");
        _ds.display(this.ctime, "ctime");
        _ds.display(this.mtime, "mtime");
        _ds.display(this.eauth, "eauth");
        _ds.display(this.accessUrl, "access_url");
        _ds.display(this.refers, "refers");
        _ds.display(this.cnames, "cnames");
        _ds.display(this.path, "path");
        _ds.display(this.bucketType, "bucket_type");
        // The label here is video_info, while BucketCreateReq labels the same kind of value
        // bucket_video_info.
        _ds.display(this.videoInfo, "video_info");
        _ds.display(this.reservedAttrs, "reserved_attrs");
        _ds.display(this.blackrefers, "blackrefers");
        _ds.display(this.sourceUrl, "source_url");
        _ds.display(this.innerSourceUrl, "inner_source_url");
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
        BucketInfo other = (BucketInfo) obj;
        // All fifteen fields are compared in tag order, and the first mismatch ends the
        // comparison.
        return JceUtil.equals(this.name, other.name)
                && JceUtil.equals(this.bizAttr, other.bizAttr)
                && JceUtil.equals(this.ctime, other.ctime)
                && JceUtil.equals(this.mtime, other.mtime)
                && JceUtil.equals(this.eauth, other.eauth)
                && JceUtil.equals(this.accessUrl, other.accessUrl)
                && JceUtil.equals(this.refers, other.refers)
                && JceUtil.equals(this.cnames, other.cnames)
                && JceUtil.equals(this.path, other.path)
                && JceUtil.equals(this.bucketType, other.bucketType)
                && JceUtil.equals(this.videoInfo, other.videoInfo)
                && JceUtil.equals(this.reservedAttrs, other.reservedAttrs)
                && JceUtil.equals(this.blackrefers, other.blackrefers)
                && JceUtil.equals(this.sourceUrl, other.sourceUrl)
                && JceUtil.equals(this.innerSourceUrl, other.innerSourceUrl);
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
