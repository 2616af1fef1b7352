/*
 * Wraps only the result of a bucket update at JCE tag 0: writeTo leaves the tag out when result is
 * null, and readFrom treats it as optional, using a static stResult template to decode it.
 */
package FileCloud;

import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceUtil;

public final class BucketUpdateRsp extends JceStruct implements Cloneable {

    static stResult defaultResult;

    public stResult result;

    public BucketUpdateRsp() {
        // result starts null, so an instance written straight after construction writes no fields.
        result = null;

    }

    static {
        defaultResult = new stResult();
    }

    @Override
    public void writeTo(JceOutputStream _os) {
        if (null != this.result) {
            _os.write(this.result, 0);
        }
    }

    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.result, "result");
    }

    /**
     * Shallow copy: the copy and the original share the same stResult.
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
        BucketUpdateRsp t = (BucketUpdateRsp) o;
        return (
            JceUtil.equals(this.result, t.result)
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
        // Decoding tag 0 relies on defaultResult having been built in the static block, which
        // class initialisation ensures before any instance exists.
        this.result = ((stResult)_is.read(defaultResult, 0, false));
    }

}
