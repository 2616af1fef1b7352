package FileCloud;

import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.a_2;
import com.qq.taf.jce.b_2;
import com.qq.taf.jce.c_2;
import com.qq.taf.jce.d;

/**
 * Response with a single result field at number 0.
 */
public final class BucketUpdateRsp extends JceStruct implements Cloneable {

    static stResult defaultResult;

    public stResult result;

    public BucketUpdateRsp() {
        result = null;

    }

    static {
        defaultResult = new stResult();
    }

    @Override
    public void a(c_2 _os) {
        // When result is null, nothing is passed at all.
        if (null != this.result) {
            _os.a(this.result, 0);
        }
    }

    @Override
    public void a(StringBuilder _os, int _level) {
        a_2 _ds = new a_2(_os, _level);
        _ds.a(this.result, "result");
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
        BucketUpdateRsp t = (BucketUpdateRsp) o;
        return (
            d.a(this.result, t.result)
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
        // Read with false, unlike the result of BucketListRsp, which is numbered 1 and read with
        // true.
        this.result = ((stResult)_is.a(defaultResult, 0, false));
    }

}
