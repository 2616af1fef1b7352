/*
 * Wraps a single optional stAuth at tag 0. readFrom and writeTo mirror each other on that tag, and
 * a null auth is left out of the encoded output altogether.
 */
package FileCloud;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class AppStatReq extends JceStruct implements Cloneable {

    public stAuth auth = null;

    /**
     * Shared by all instances and passed to readFrom only as a type sample, so the stream knows
     * tag 0 holds an stAuth.
     */
    static stAuth defaultAuth = new stAuth();

    public AppStatReq() {
    }

    @Override
    public void readFrom(JceInputStream _jceInputStream) {
        this.auth = (stAuth) _jceInputStream.read(defaultAuth, 0, false);
    }

    @Override
    public void writeTo(JceOutputStream _jceOutputStream) {
        // Skipping a null auth keeps tag 0 out of the stream, and readFrom reads tag 0 as
        // optional, so an encoded empty request still decodes.
        if (this.auth != null) {
            _jceOutputStream.write(this.auth, 0);
        }
    }

    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.auth, "auth");
    }

    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            assert (false);
        }
        return o;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        AppStatReq other = (AppStatReq) obj;
        return JceUtil.equals(this.auth, other.auth);
    }

    @Override
    public int hashCode() {
        try {
            throw new Exception("Need define key first!");
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }
}
