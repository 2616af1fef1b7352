/*
 * Holds a bucket status request that a caller fills and then encodes with writeTo; readFrom
 * rebuilds it from a stream in which every tag is optional.
 */
package FileCloud;

import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceUtil;

/**
 * Request naming auth, path and flag, numbered 0 to 2 in both writeTo and readFrom.
 */
public final class BucketStatReq extends JceStruct implements Cloneable {

    /**
     * Template instance for decoding the auth struct at tag 0, created once in the static block.
     */
    static stAuth defaultAuth;
    static int defaultFlag;

    public stAuth auth;

    public String path;

    public int flag;

    public BucketStatReq() {
        auth = null;

        path = "";

        flag = 0;

    }

    static {
        defaultAuth = new stAuth();
    }

    @Override
    public void writeTo(JceOutputStream _os) {
        // A null auth or path is left out of the stream rather than written, so a decoder then
        // finds tag 0 or 1 absent; flag is a primitive and is written on every call.
        if (null != this.auth) {
            _os.write(this.auth, 0);
        }
        if (null != this.path) {
            _os.write(this.path, 1);
        }
        _os.write(this.flag, 2);

    }

    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.auth, "auth");
        _ds.display(this.path, "path");
        _ds.display(this.flag, "flag");
    }

    /**
     * Shallow copy through Object.clone, so the copy shares the auth object with the original.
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
        BucketStatReq t  = (BucketStatReq) o;
        return (
    JceUtil.equals(this.auth, t.auth) && 
    JceUtil.equals(this.path, t.path) && 
    this.flag==t.flag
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
        // The current flag, 0 after construction, is passed as the fallback so it stays when tag 2
        // is missing.
        this.flag = (_is.read(this.flag, 2, false));
    }

}
