/*
 * Carries a bucket listing reply: a result, a list of BucketInfo entries, a more-results flag and
 * a content string, encoded with JCE tags 1 to 4. writeTo and readFrom must use the same tag for
 * each field, while display only prints the fields under its own labels. clone gives a shallow
 * copy, so the copy shares the infos list and the result object with the original.
 */
package FileCloud;

import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceUtil;

import java.util.ArrayList;

public final class BucketListRsp extends JceStruct implements Cloneable {

    static stResult defaultResult;
    /**
     * Holds one BucketInfo so that readFrom can give the reader a sample element type for decoding
     * the list at tag 2.
     */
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
        defaultResult = new stResult();
        defaultInfos = new ArrayList<BucketInfo>();
        BucketInfo mybucketinfo = new BucketInfo();
        defaultInfos.add(mybucketinfo);
    }

    @Override
    public void writeTo(JceOutputStream _os) {
        // result is written with no null check, unlike infos and content, which matches readFrom
        // requiring tag 1.
        _os.write(this.result, 1);
        if (null != this.infos) {
            _os.write(this.infos, 2);
        }
        _os.write(this.hasMore, 3);
        if (null != this.content) {
            _os.write(this.content, 4);
        }
    }

    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.result, "result");
        _ds.display(this.infos, "infos");
        _ds.display(this.hasMore, "hasmore");
        _ds.display(this.content, "content");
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
        BucketListRsp t = (BucketListRsp) o;
        return (
            JceUtil.equals(this.result, t.result) && 
            JceUtil.equals(this.infos, t.infos) && 
            JceUtil.equals(this.hasMore, t.hasMore) && 
            JceUtil.equals(this.content, t.content)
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
        // Only result is read with true. Every other field uses false and the same number as in
        // writeTo.
        this.result = ((stResult)_is.read(defaultResult, 1, true));
        this.infos = ((ArrayList<BucketInfo>)_is.read((Object) defaultInfos, 2, false));
        // Passing the current hasMore as the fallback keeps the constructor's false when tag 3 is
        // absent from the stream.
        this.hasMore = (_is.read(this.hasMore, 3, false));
        this.content = (_is.readString(4, false));
    }

}
