/*
 * Pairs an optional stAuth at tag 0 with an optional list of AppKeyPair at tag 1. Decoding treats
 * both tags as optional and takes their types from the static samples. Encoding skips either field
 * when it is null, so a message may carry auth alone, keys alone or both.
 */
package FileCloud;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

import java.util.ArrayList;

public final class AppUpdateReq extends JceStruct implements Cloneable {

    public stAuth auth = null;
    public ArrayList<AppKeyPair> keys = null;

    static stAuth defaultAuth = new stAuth();
    /**
     * One-element sample list of AppKeyPair, filled in the static block, that tells the decoder
     * what element type tag 1 holds; all instances share it.
     */
    static ArrayList<AppKeyPair> defaultKeys = new ArrayList<AppKeyPair>();

    static {
        AppKeyPair t = new AppKeyPair();
        defaultKeys.add(t);
    }

    public AppUpdateReq() {
    }

    @Override
    public void readFrom(JceInputStream _jceInputStream) {
        this.auth = (stAuth) _jceInputStream.read(defaultAuth, 0, false);
        this.keys = (ArrayList<AppKeyPair>) _jceInputStream.read(defaultKeys, 1, false);
    }

    @Override
    public void writeTo(JceOutputStream _jceOutputStream) {
        if (this.auth != null) {
            _jceOutputStream.write(this.auth, 0);
        }

        // Only null is skipped; an empty list is not null and is still written at tag 1.
        if (this.keys != null) {
            _jceOutputStream.write(this.keys, 1);
        }
    }

    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.auth, "auth");
        _ds.display(this.keys, "keys");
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
        AppUpdateReq other = (AppUpdateReq) obj;
        return JceUtil.equals(this.auth, other.auth)
                && JceUtil.equals(this.keys, other.keys);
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
