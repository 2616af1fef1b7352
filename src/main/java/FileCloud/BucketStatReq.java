package FileCloud;

import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.a_2;
import com.qq.taf.jce.b_2;
import com.qq.taf.jce.c_2;
import com.qq.taf.jce.d;

/**
 * Request naming auth, path and flag, numbered 0 to 2 in both a(c_2) and a(b_2).
 */
public final class BucketStatReq extends JceStruct implements Cloneable {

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
    public void a(c_2 _os) {
        // auth and path are left out when null, while flag is always passed.
        if (null != this.auth) {
            _os.a(this.auth, 0);
        }
        if (null != this.path) {
            _os.a(this.path, 1);
        }
        _os.a(this.flag, 2);

    }

    @Override
    public void a(StringBuilder _os, int _level) {
        a_2 _ds = new a_2(_os, _level);
        _ds.a(this.auth, "auth");
        _ds.a(this.path, "path");
        _ds.a(this.flag, "flag");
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
        BucketStatReq t  = (BucketStatReq) o;
        return (
    d.a(this.auth, t.auth) && 
    d.a(this.path, t.path) && 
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
    public void a(b_2 _is) {
        // All three reads pass false, unlike the result of BucketListRsp.
        this.auth = ((stAuth)_is.a(defaultAuth, 0, false));
        this.path = (_is.a(1, false));
        // Passes the current flag, which is 0 for a freshly built instance.
        this.flag = (_is.a(this.flag, 2, false));
    }

}
