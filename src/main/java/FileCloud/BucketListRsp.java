package FileCloud;

import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.a_2;
import com.qq.taf.jce.b_2;
import com.qq.taf.jce.c_2;
import com.qq.taf.jce.d;

import java.util.ArrayList;

/**
 * Response carrying a result, a list of bucket info and a hasMore flag. Its fields are numbered 1
 * to 4, with nothing at 0.
 */
public final class BucketListRsp extends JceStruct implements Cloneable {

    static stResult defaultResult;
    static ArrayList<BucketInfo> defaultInfos;

    public stResult result;

    public ArrayList<BucketInfo> infos;

    public boolean hasMore;

    public String content;

    public BucketListRsp() {
        result = null;

        infos = null;

        hasMore = false;

        content = "";
    }

    static {
        // Built once and shared by every instance. The list holds a single BucketInfo.
        defaultResult = new stResult();
        defaultInfos = new ArrayList<BucketInfo>();
        BucketInfo mybucketinfo = new BucketInfo();
        defaultInfos.add(mybucketinfo);
    }

    @Override
    public void a(c_2 _os) {
        // result is passed on even when null. infos and content are skipped when null.
        _os.a(this.result, 1);
        if (null != this.infos) {
            _os.a(this.infos, 2);
        }
        _os.a(this.hasMore, 3);
        if (null != this.content) {
            _os.a(this.content, 4);
        }
    }

    @Override
    public void a(StringBuilder _os, int _level) {
        a_2 _ds = new a_2(_os, _level);
        _ds.a(this.result, "result");
        _ds.a(this.infos, "infos");
        _ds.a(this.hasMore, "hasmore");
        _ds.a(this.content, "content");
    }

    public Object clone(){
        Object o = null;
        try{
            o = super.clone();
        }catch(CloneNotSupportedException ex){
            // If super.clone throws, this halts when assertions are enabled; otherwise null is
            // returned.
            assert false; 
        }
        return o;
    }


    public boolean equals(Object o){
        if (null == o) {
            return false;
        }
        BucketListRsp t = (BucketListRsp) o;
        return (
            d.a(this.result, t.result) && 
            d.a(this.infos, t.infos) && 
            d.a(this.hasMore, t.hasMore) && 
            d.a(this.content, t.content)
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
        // Only result is read with true. Every other field uses false and the same number as in
        // a(c_2).
        this.result = ((stResult)_is.a(defaultResult, 1, true));
        this.infos = ((ArrayList<BucketInfo>)_is.a((Object) defaultInfos, 2, false));
        this.hasMore = (_is.a(this.hasMore, 3, false));
        this.content = (_is.a(4, false));
    }

}
