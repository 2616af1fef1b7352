/*
 * Holds one secretId/secretKey pair of strings and converts it to and from the JCE tagged binary
 * format. readFrom and writeTo must use the same tags, 1 and 2, for an encoded pair to decode back
 * into the same fields. display renders both fields as labelled text. AppStatRsp and AppUpdateReq
 * carry lists of these pairs.
 */
package FileCloud;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class AppKeyPair extends JceStruct implements Cloneable {

    public String secretId = "";
    public String secretKey = "";

    public AppKeyPair() {
    }

    @Override
    public void readFrom(JceInputStream _jceInputStream) {
        // Both tags are read with the required flag set, so a stream that lacks tag 1 or tag 2
        // fails to decode instead of keeping the empty-string defaults.
        this.secretId = _jceInputStream.readString(1, true);
        this.secretKey = _jceInputStream.readString(2, true);
    }

    @Override
    public void writeTo(JceOutputStream _jceOutputStream) {
        // Both strings are written without null checks, unlike the optional strings in the other
        // structs, so both fields are expected to be non-null when encoding.
        _jceOutputStream.write(this.secretId, 1);
        _jceOutputStream.write(this.secretKey, 2);
    }

    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.secretId, "secretId");
        _ds.display(this.secretKey, "secretKey");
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
        AppKeyPair other = (AppKeyPair) obj;
        return JceUtil.equals(this.secretId, other.secretId)
                && JceUtil.equals(this.secretKey, other.secretKey);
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
