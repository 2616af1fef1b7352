package FileCloud;

import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.a_2;
import com.qq.taf.jce.b_2;
import com.qq.taf.jce.c_2;
import com.qq.taf.jce.d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Bucket update request with fields numbered 0 to 10 in declaration order, matching between a(c_2)
 * and a(b_2).
 */
public final class BucketUpdateReq extends JceStruct implements Cloneable {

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
        // These mirror the defaults of BucketStatRsp but are separate objects. The auth default is
        // a newly built stAuth.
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
    public void a(c_2 _os) {
        // Null object fields are left out, while modFlag and eauth are always passed.
        if (null != this.auth) {
            _os.a(this.auth, 0);
        }
        if (null != this.path) {
            _os.a(this.path, 1);
        }
        _os.a(this.modFlag, 2);
        _os.a(this.eauth, 3);
        if (null != this.bizAttr) {
            _os.a(this.bizAttr, 4);
        }
        if (null != this.refers) {
            _os.a(this.refers, 5);
        }
        if (null != this.cnames) {
            _os.a(this.cnames, 6);
        }
        // Video info is numbered 7 here but 10 in BucketStatRsp, so numbers cannot be copied
        // between the two classes.
        if (null != this.bucketVideoInfo) {
            _os.a(this.bucketVideoInfo, 7);
        }
        if (null != this.reservedAttrs) {
            _os.a(this.reservedAttrs, 8);
        }
        if (null != this.blackrefers) {
            _os.a(this.blackrefers, 9);
        }
        if (null != this.corsRules) {
            _os.a(this.corsRules, 10);
        }
    }

    @Override
    public void a(StringBuilder _os, int _level) {
        // The label "modflag" has no underscore, unlike "biz_attr" and "reserved_attrs".
        a_2 _ds = new a_2(_os, _level);
        _ds.a(this.auth, "auth");
        _ds.a(this.path, "path");
        _ds.a(this.modFlag, "modflag");
        _ds.a(this.eauth, "eauth");
        _ds.a(this.bizAttr, "biz_attr");
        _ds.a(this.refers, "refers");
        _ds.a(this.cnames, "cnames");
        _ds.a(this.bucketVideoInfo, "bucket_video_info");
        _ds.a(this.reservedAttrs, "reserved_attrs");
        _ds.a(this.blackrefers, "blackrefers");
        _ds.a(this.corsRules, "cors_rules");
    }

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
    d.a(this.auth, t.auth) && 
    d.a(this.path, t.path) && 
    this.modFlag==t.modFlag && 
    this.eauth==t.eauth && 
    d.a(this.bizAttr, t.bizAttr) && 
    d.a(this.refers, t.refers) && 
    d.a(this.cnames, t.cnames) && 
    d.a(this.bucketVideoInfo, t.bucketVideoInfo) && 
    d.a(this.reservedAttrs, t.reservedAttrs) && 
    d.a(this.blackrefers, t.blackrefers) && 
    d.a(this.corsRules, t.corsRules)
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
    public void a(b_2 _is) {
        // auth is read with false, though BucketListRsp reads its result with true.
        this.auth = ((stAuth)_is.a(defaultAuth, 0, false));
        this.path = (_is.a(1, false));
        this.modFlag = (_is.a(this.modFlag, 2, false));
        this.eauth = (_is.a(this.eauth, 3, false));
        this.bizAttr = (_is.a(4, false));
        this.refers = ((ArrayList<String>)_is.a((Object) defaultRefers, 5, false));
        this.cnames = ((ArrayList<String>)_is.a((Object) defaultCnames, 6, false));
        this.bucketVideoInfo = ((BucketVideoInfo)_is.a(defaultVideoInfo, 7, false));
        this.reservedAttrs = ((Map<String, String>)_is.a((Object) defaultReservedAttrs, 8, false));
        this.blackrefers = ((ArrayList<String>)_is.a((Object) defaultBlackrefers, 9, false));
        this.corsRules = ((ArrayList<BucketCorsRule>)_is.a((Object) defaultCorsRules, 10, false));
    }

}
