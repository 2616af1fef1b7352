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
 * Bucket status response with sixteen fields numbered 0 to 15 in declaration order. a(c_2) and
 * a(b_2) must keep the same number for each field.
 */
public final class BucketStatRsp extends JceStruct implements Cloneable {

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
        // Each default collection is built once, shared by every instance and holds one element.
        // The map holds one entry.
        defaultResult = new stResult();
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
        // Object fields are skipped when null. The four primitives, eauth, ctime, mtime and
        // bucketType at 1, 3, 4 and 9, are always passed.
        if (null != this.result) {
            _os.a(this.result, 0);
        }
        _os.a(this.eauth, 1);
        if (null != this.bizAttr) {
            _os.a(this.bizAttr, 2);
        }
        _os.a(this.ctime, 3);
        _os.a(this.mtime, 4);
        if (null != this.refers) {
            _os.a(this.refers, 5);
        }
        if (null != this.cnames) {
            _os.a(this.cnames, 6);
        }
        if (null != this.accessUrl) {
            _os.a(this.accessUrl, 7);
        }
        if (null != this.path) {
            _os.a(this.path, 8);
        }
        _os.a(this.bucketType, 9);
        if (null != this.bucketVideoInfo) {
            // Numbers 10 to 15 do not match BucketUpdateReq, which carries the same kinds of
            // fields at 7 to 10. For example, corsRules is 15 here and 10 there.
            _os.a(this.bucketVideoInfo, 10);
        }
        if (null != this.reservedAttrs) {
            _os.a(this.reservedAttrs, 11);
        }
        if (null != this.blackrefers) {
            _os.a(this.blackrefers, 12);
        }
        if (null != this.sourceUrl) {
            _os.a(this.sourceUrl, 13);
        }
        if (null != this.innerSourceUrl) {
            _os.a(this.innerSourceUrl, 14);
        }
        if (null != this.corsRules) {
            _os.a(this.corsRules, 15);
        }
    }

    @Override
    public void a(StringBuilder _os, int _level) {
        // Labels are snake_case names such as "biz_attr" rather than the Java field names, so
        // renaming a field leaves its label unchanged.
        a_2 _ds = new a_2(_os, _level);
        _ds.a(this.result, "result");
        _ds.a(this.eauth, "eauth");
        _ds.a(this.bizAttr, "biz_attr");
        _ds.a(this.ctime, "ctime");
        _ds.a(this.mtime, "mtime");
        _ds.a(this.refers, "refers");
        _ds.a(this.cnames, "cnames");
        _ds.a(this.accessUrl, "access_url");
        _ds.a(this.path, "path");
        _ds.a(this.bucketType, "bucket_type");
        _ds.a(this.bucketVideoInfo, "bucket_video_info");
        _ds.a(this.reservedAttrs, "reserved_attrs");
        _ds.a(this.blackrefers, "blackrefers");
        _ds.a(this.sourceUrl, "source_url");
        _ds.a(this.innerSourceUrl, "inner_source_url");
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
        if (null == o) {
            return false;
        }
        BucketStatRsp t = (BucketStatRsp) o;
        return (
            d.a(this.result, t.result) && 
            this.eauth==t.eauth && 
            d.a(this.bizAttr, t.bizAttr) && 
            this.ctime==t.ctime && 
            this.mtime==t.mtime && 
            d.a(this.refers, t.refers) && 
            d.a(this.cnames, t.cnames) && 
            d.a(this.accessUrl, t.accessUrl) && 
            d.a(this.path, t.path) && 
            this.bucketType==t.bucketType && 
            d.a(this.bucketVideoInfo, t.bucketVideoInfo) && 
            d.a(this.reservedAttrs, t.reservedAttrs) && 
            d.a(this.blackrefers, t.blackrefers) && 
            d.a(this.sourceUrl, t.sourceUrl) && 
            d.a(this.innerSourceUrl, t.innerSourceUrl) && 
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
        // Every field here is read with false. The primitives pass their current value, which is 0
        // for a new instance.
        this.result = ((stResult)_is.a(defaultResult, 0, false));
        this.eauth = (_is.a(this.eauth, 1, false));
        this.bizAttr = (_is.a(2, false));
        this.ctime = (_is.a(this.ctime, 3, false));
        this.mtime = (_is.a(this.mtime, 4, false));
        this.refers = ((ArrayList<String>)_is.a((Object) defaultRefers, 5, false));
        this.cnames = ((ArrayList<String>)_is.a((Object) defaultCnames, 6, false));
        this.accessUrl = (_is.a(7, false));
        this.path = (_is.a(8, false));
        this.bucketType = (_is.a(this.bucketType, 9, false));
        this.bucketVideoInfo = ((BucketVideoInfo)_is.a(defaultVideoInfo, 10, false));
        this.reservedAttrs = ((Map<String, String>)_is.a((Object) defaultReservedAttrs, 11, false));
        this.blackrefers = ((ArrayList<String>)_is.a((Object) defaultBlackrefers, 12, false));
        this.sourceUrl = (_is.a(13, false));
        this.innerSourceUrl = (_is.a(14, false));
        this.corsRules = ((ArrayList<BucketCorsRule>)_is.a((Object) defaultCorsRules, 15, false));
    }

}
