/*
 * Holds a single optional stResult at tag 0. It is encoded only when it is non-null and decoded
 * with a shared sample instance that supplies the type.
 */
package FileCloud;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class AppUpdateRsp extends JceStruct implements Cloneable {

    public stResult result = null;

    /**
     * Used only as a type sample for decoding tag 0 and shared by all instances; it is not this
     * object's own result.
     */
    static stResult defaultResult = new stResult();

    public AppUpdateRsp() {
    }

    @Override
    public void readFrom(JceInputStream _jceInputStream) {
        this.result = (stResult) _jceInputStream.read(defaultResult, 0, false);
    }

    @Override
    public void writeTo(JceOutputStream _jceOutputStream) {
        // With result null, writeTo emits nothing for this struct's own fields.
        if (this.result != null) {
            _jceOutputStream.write(this.result, 0);
        }
    }

    /**
     * Produces labelled text under the name "result"; readFrom does not consume this text.
     */
    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.result, "result");
    }

    /**
     * Cloneable is implemented, so the catch is not expected to run; if it did, the assert would
     * fire only with assertions enabled, and otherwise null would be returned.
     */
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
        AppUpdateRsp other = (AppUpdateRsp) obj;
        return JceUtil.equals(this.result, other.result);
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
