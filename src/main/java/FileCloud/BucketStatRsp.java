/*
 * Models the reply to a bucket status query: a result, access settings such as eauth and the
 * referer and CNAME lists, two timestamps, URLs, a bucket type, video settings, reserved
 * attributes and CORS rules. A static block builds one template per struct or collection type, and
 * readFrom hands these to the JCE reader tag by tag. writeTo skips any null reference field and
 * always writes the primitives. Every tag is optional on read, so a stream from a sender that
 * omits fields still decodes.
 */
package FileCloud;

import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Bucket status response with sixteen fields numbered 0 to 15 in declaration order. writeTo and
 * readFrom must keep the same number for each field.
 */
public final class BucketStatRsp extends JceStruct implements Cloneable {

    /**
     * One template per non-primitive field type, used only by readFrom; the static block fills
     * them during class initialisation, before any instance can call readFrom.
     */
    static stResult defaultResult;
    static ArrayList<String> defaultRefers;
    static ArrayList<String> defaultCnames;
    static BucketVideoInfo defaultVideoInfo;
    static Map<String, String> defaultReservedAttrs;
    static int reservedInt1;
    static int reservedInt2;
    static ArrayList<String> defaultBlackrefers;
    static ArrayList<BucketCorsRule> defaultCorsRules;

    public stResult result;

    public int eauth;

    public String bizAttr;

    public long ctime;

    public long mtime;

    public ArrayList<String> refers;

    public ArrayList<String> cnames;

    public String accessUrl;

    public String path;

    public int bucketType;

    public BucketVideoInfo bucketVideoInfo;

    public Map<String, String> reservedAttrs;

    public ArrayList<String> blackrefers;

    public String sourceUrl;

    public String innerSourceUrl;

    public ArrayList<BucketCorsRule> corsRules;

    /**
     * Reference fields start as null, except the strings, which start empty; writeTo still writes
     * an empty string, whereas a null list, map or struct is left out.
     */
    public BucketStatRsp() {
        result = null;

        eauth = 0;

        bizAttr = "";

        ctime = 0;

        mtime = 0;

        refers = null;

        cnames = null;

        accessUrl = "";

        path = "";

        bucketType = 0;

        bucketVideoInfo = null;

        reservedAttrs = null;

        blackrefers = null;

        sourceUrl = "";

        innerSourceUrl = "";

        corsRules = null;

    }

    static {
        defaultResult = new stResult();
        // Each template list gets one element and the map one entry, so the reader has a sample
        // element, key and value type; the empty strings only mark the String type.
        defaultRefers = new ArrayList<String>();
        defaultRefers.add("");
        defaultCnames = new ArrayList<String>();
        defaultCnames.add("");
        defaultVideoInfo = new BucketVideoInfo();
        defaultReservedAttrs = new HashMap<String, String>();
        defaultReservedAttrs.put("", "");
        defaultBlackrefers = new ArrayList<String>();
        defaultBlackrefers.add("");
        defaultCorsRules = new ArrayList<BucketCorsRule>();
        // The CORS template holds a default BucketCorsRule, giving the reader the struct type for
        // the elements at tag 15.
        BucketCorsRule mybucketcorsrule = new BucketCorsRule();
        defaultCorsRules.add(mybucketcorsrule);
    }

    @Override
    public void writeTo(JceOutputStream _os) {
        if (null != this.result) {
            _os.write(this.result, 0);
        }
        // eauth, ctime, mtime and bucketType are primitives, so they are written on every call,
        // zero included.
        _os.write(this.eauth, 1);
        if (null != this.bizAttr) {
            _os.write(this.bizAttr, 2);
        }
        // ctime and mtime are longs; readFrom passes this.ctime and this.mtime so the long
        // overload of read is chosen for tags 3 and 4.
        _os.write(this.ctime, 3);
        _os.write(this.mtime, 4);
        if (null != this.refers) {
            _os.write(this.refers, 5);
        }
        if (null != this.cnames) {
            _os.write(this.cnames, 6);
        }
        if (null != this.accessUrl) {
            _os.write(this.accessUrl, 7);
        }
        if (null != this.path) {
            _os.write(this.path, 8);
        }
        _os.write(this.bucketType, 9);
        if (null != this.bucketVideoInfo) {
            _os.write(this.bucketVideoInfo, 10);
        }
        if (null != this.reservedAttrs) {
            _os.write(this.reservedAttrs, 11);
        }
        if (null != this.blackrefers) {
            _os.write(this.blackrefers, 12);
        }
        if (null != this.sourceUrl) {
            _os.write(this.sourceUrl, 13);
        }
        if (null != this.innerSourceUrl) {
            _os.write(this.innerSourceUrl, 14);
        }
        if (null != this.corsRules) {
            _os.write(this.corsRules, 15);
        }
    }

    /**
     * The labels here are snake-case names that shape only the text output, not the encoding.
     */
    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.result, "result");
        _ds.display(this.eauth, "eauth");
        _ds.display(this.bizAttr, "biz_attr");
        _ds.display(this.ctime, "ctime");
        _ds.display(this.mtime, "mtime");
        _ds.display(this.refers, "refers");
        _ds.display(this.cnames, "cnames");
        _ds.display(this.accessUrl, "access_url");
        _ds.display(this.path, "path");
        _ds.display(this.bucketType, "bucket_type");
        _ds.display(this.bucketVideoInfo, "bucket_video_info");
        _ds.display(this.reservedAttrs, "reserved_attrs");
        _ds.display(this.blackrefers, "blackrefers");
        _ds.display(this.sourceUrl, "source_url");
        _ds.display(this.innerSourceUrl, "inner_source_url");
        _ds.display(this.corsRules, "cors_rules");
    }

    /**
     * Object.clone gives a shallow copy: the lists, the map and nested structs are shared, so
     * changing refers on the copy changes the original too.
     */
    public Object clone(){
        Object o = null;
        try{
            o = super.clone();
        }catch(CloneNotSupportedException ex){
            assert false; 
        }
        return o;
    }


    public boolean equals(Object o){
        if (null == o) {
            return false;
        }
        BucketStatRsp t = (BucketStatRsp) o;
        return (
            JceUtil.equals(this.result, t.result) && 
            this.eauth==t.eauth && 
            JceUtil.equals(this.bizAttr, t.bizAttr) && 
            this.ctime==t.ctime && 
            this.mtime==t.mtime && 
            JceUtil.equals(this.refers, t.refers) && 
            JceUtil.equals(this.cnames, t.cnames) && 
            JceUtil.equals(this.accessUrl, t.accessUrl) && 
            JceUtil.equals(this.path, t.path) && 
            this.bucketType==t.bucketType && 
            JceUtil.equals(this.bucketVideoInfo, t.bucketVideoInfo) && 
            JceUtil.equals(this.reservedAttrs, t.reservedAttrs) && 
            JceUtil.equals(this.blackrefers, t.blackrefers) && 
            JceUtil.equals(this.sourceUrl, t.sourceUrl) && 
            JceUtil.equals(this.innerSourceUrl, t.innerSourceUrl) && 
            JceUtil.equals(this.corsRules, t.corsRules)
        );
    }

    public int hashCode(){
        try{
            throw new Exception("Need define key first!");
        }catch(Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void readFrom(JceInputStream _is) {
        // result is optional here at tag 0, whereas BucketListRsp requires its result at tag 1.
        this.result = ((stResult)_is.read(defaultResult, 0, false));
        this.eauth = (_is.read(this.eauth, 1, false));
        this.bizAttr = (_is.readString(2, false));
        this.ctime = (_is.read(this.ctime, 3, false));
        this.mtime = (_is.read(this.mtime, 4, false));
        // Collection reads pass the template cast to Object, so the generic read overload is
        // chosen, and its result is cast back to the field's type.
        this.refers = ((ArrayList<String>)_is.read((Object) defaultRefers, 5, false));
        this.cnames = ((ArrayList<String>)_is.read((Object) defaultCnames, 6, false));
        this.accessUrl = (_is.readString(7, false));
        this.path = (_is.readString(8, false));
        this.bucketType = (_is.read(this.bucketType, 9, false));
        this.bucketVideoInfo = ((BucketVideoInfo)_is.read(defaultVideoInfo, 10, false));
        // The map template with a String key and a String value tells the reader to decode tag 11
        // as a String-to-String map.
        this.reservedAttrs = ((Map<String, String>)_is.read((Object) defaultReservedAttrs, 11, false));
        this.blackrefers = ((ArrayList<String>)_is.read((Object) defaultBlackrefers, 12, false));
        this.sourceUrl = (_is.readString(13, false));
        this.innerSourceUrl = (_is.readString(14, false));
        // Tag 15 is the last one and matches writeTo; a new field would take tag 16 in both
        // methods.
        this.corsRules = ((ArrayList<BucketCorsRule>)_is.read((Object) defaultCorsRules, 15, false));
    }

}
