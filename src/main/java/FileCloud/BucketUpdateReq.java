/*
 * Carries a bucket update: auth, the bucket path, a modFlag value and new settings that reuse the
 * types seen in the status reply. Static templates drive readFrom, and writeTo omits null
 * references, so a caller can leave unset lists, the map and the structs out. The same field can
 * sit at a different tag than in BucketStatRsp: refers is at 5 in both, but bucketVideoInfo is at
 * 7 here and at 10 there. Field codecs therefore cannot be copied between the two classes
 * unchanged.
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
 * Bucket update request with fields numbered 0 to 10 in declaration order, matching between writeTo
 * and readFrom.
 */
public final class BucketUpdateReq extends JceStruct implements Cloneable {

    /**
     * Templates for readFrom; each collection holds one sample entry so the reader knows its
     * element, key and value types.
     */
    static stAuth defaultAuth;
    static ArrayList<String> defaultRefers;
    static ArrayList<String> defaultCnames;
    static BucketVideoInfo defaultVideoInfo;
    static Map<String, String> defaultReservedAttrs;
    static int reservedInt1;
    static int reservedInt2;
    static ArrayList<String> defaultBlackrefers;
    static ArrayList<BucketCorsRule> defaultCorsRules;

    public stAuth auth;

    public String path;

    public int modFlag;

    public int eauth;

    public String bizAttr;

    public ArrayList<String> refers;

    public ArrayList<String> cnames;

    public BucketVideoInfo bucketVideoInfo;

    public Map<String, String> reservedAttrs;

    public ArrayList<String> blackrefers;

    public ArrayList<BucketCorsRule> corsRules;

    /**
     * All optional settings start null, so a fresh request written at once carries only path,
     * modFlag, eauth and bizAttr; auth is null too and is left out.
     */
    public BucketUpdateReq() {
        auth = null;

        path = "";

        modFlag = 0;

        eauth = 0;

        bizAttr = "";

        refers = null;

        cnames = null;

        bucketVideoInfo = null;

        reservedAttrs = null;

        blackrefers = null;

        corsRules = null;

    }

    static {
        // These templates mirror those in BucketStatRsp but are separate objects owned by this
        // class.
        defaultAuth = new stAuth();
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
        BucketCorsRule mybucketcorsrule = new BucketCorsRule();
        defaultCorsRules.add(mybucketcorsrule);
    }

    @Override
    public void writeTo(JceOutputStream _os) {
        if (null != this.auth) {
            _os.write(this.auth, 0);
        }
        if (null != this.path) {
            _os.write(this.path, 1);
        }
        // modFlag and eauth are ints and are written on every call, so a zero is sent explicitly
        // instead of being omitted.
        _os.write(this.modFlag, 2);
        _os.write(this.eauth, 3);
        if (null != this.bizAttr) {
            _os.write(this.bizAttr, 4);
        }
        if (null != this.refers) {
            _os.write(this.refers, 5);
        }
        if (null != this.cnames) {
            _os.write(this.cnames, 6);
        }
        if (null != this.bucketVideoInfo) {
            _os.write(this.bucketVideoInfo, 7);
        }
        // A null map is omitted, while an empty map is still written at tag 8.
        if (null != this.reservedAttrs) {
            _os.write(this.reservedAttrs, 8);
        }
        if (null != this.blackrefers) {
            _os.write(this.blackrefers, 9);
        }
        if (null != this.corsRules) {
            _os.write(this.corsRules, 10);
        }
    }

    @Override
    public void display(StringBuilder _os, int _level) {
        // The display labels are text-only and use names such as modflag that differ from the Java
        // fields.
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.auth, "auth");
        _ds.display(this.path, "path");
        _ds.display(this.modFlag, "modflag");
        _ds.display(this.eauth, "eauth");
        _ds.display(this.bizAttr, "biz_attr");
        _ds.display(this.refers, "refers");
        _ds.display(this.cnames, "cnames");
        _ds.display(this.bucketVideoInfo, "bucket_video_info");
        _ds.display(this.reservedAttrs, "reserved_attrs");
        _ds.display(this.blackrefers, "blackrefers");
        _ds.display(this.corsRules, "cors_rules");
    }

    /**
     * Shallow copy: the copy shares auth, the lists, the map and the video settings with the
     * original.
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
        if (null == o) return false;
        BucketUpdateReq t  = (BucketUpdateReq) o;
        return (
    JceUtil.equals(this.auth, t.auth) && 
    JceUtil.equals(this.path, t.path) && 
    this.modFlag==t.modFlag && 
    this.eauth==t.eauth && 
    JceUtil.equals(this.bizAttr, t.bizAttr) && 
    JceUtil.equals(this.refers, t.refers) && 
    JceUtil.equals(this.cnames, t.cnames) && 
    JceUtil.equals(this.bucketVideoInfo, t.bucketVideoInfo) && 
    JceUtil.equals(this.reservedAttrs, t.reservedAttrs) && 
    JceUtil.equals(this.blackrefers, t.blackrefers) && 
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
        this.auth = ((stAuth)_is.read(defaultAuth, 0, false));
        this.path = (_is.readString(1, false));
        // Every tag is read as optional; for the two int fields the current values serve as
        // fallbacks when tag 2 or 3 is absent.
        this.modFlag = (_is.read(this.modFlag, 2, false));
        this.eauth = (_is.read(this.eauth, 3, false));
        this.bizAttr = (_is.readString(4, false));
        this.refers = ((ArrayList<String>)_is.read((Object) defaultRefers, 5, false));
        this.cnames = ((ArrayList<String>)_is.read((Object) defaultCnames, 6, false));
        this.bucketVideoInfo = ((BucketVideoInfo)_is.read(defaultVideoInfo, 7, false));
        // Reading tag 8 as a map depends on the one-entry String template built in the static
        // block.
        this.reservedAttrs = ((Map<String, String>)_is.read((Object) defaultReservedAttrs, 8, false));
        this.blackrefers = ((ArrayList<String>)_is.read((Object) defaultBlackrefers, 9, false));
        // A new field would take tag 11 in both writeTo and readFrom.
        this.corsRules = ((ArrayList<BucketCorsRule>)_is.read((Object) defaultCorsRules, 10, false));
    }

}
