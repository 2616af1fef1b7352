/*
 * Carries an stResult, a list of AppKeyPair entries and two long values, ctime and mtime, under
 * tags 0 to 3. readFrom decodes every tag as optional and uses the static samples to learn the
 * struct and list types. writeTo omits the two reference fields when they are null but always
 * writes both longs. equals compares all four fields through JceUtil in tag order.
 */
package FileCloud;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

import java.util.ArrayList;

public final class AppStatRsp extends JceStruct implements Cloneable {

    public stResult result = null;
    public ArrayList<AppKeyPair> keys = null;
    public long ctime = 0;
    public long mtime = 0;

    static stResult defaultResult = new stResult();
    /**
     * Sample list holding one empty AppKeyPair, filled in the static block below, so the stream
     * can tell the element type when decoding tag 1; it is built once and shared by all instances.
     */
    static ArrayList<AppKeyPair> defaultKeys = new ArrayList<AppKeyPair>();

    static {
        AppKeyPair t = new AppKeyPair();
        defaultKeys.add(t);
    }

    public AppStatRsp() {
    }

    @Override
    public void readFrom(JceInputStream _jceInputStream) {
        this.result = (stResult) _jceInputStream.read(defaultResult, 0, false);
        this.keys = (ArrayList<AppKeyPair>) _jceInputStream.read(defaultKeys, 1, false);
        // The current field value is passed as the fallback, so an absent tag 2 leaves ctime
        // unchanged, which is 0 on a new instance; tag 3 works the same for mtime.
        this.ctime = _jceInputStream.read(ctime, 2, false);
        this.mtime = _jceInputStream.read(mtime, 3, false);
    }

    @Override
    public void writeTo(JceOutputStream _jceOutputStream) {
        if (this.result != null) {
            _jceOutputStream.write(this.result, 0);
        }

        if (this.keys != null) {
            _jceOutputStream.write(this.keys, 1);
        }
        // Longs have no null state, so ctime and mtime are always encoded, even when they are 0.
        _jceOutputStream.write(this.ctime, 2);

        _jceOutputStream.write(this.mtime, 3);
    }

    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.result, "result");
        _ds.display(this.keys, "keys");
        _ds.display(this.ctime, "ctime");
        _ds.display(this.mtime, "mtime");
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
        AppStatRsp other = (AppStatRsp) obj;
        return JceUtil.equals(this.result, other.result)
                && JceUtil.equals(this.keys, other.keys)
                && JceUtil.equals(this.ctime, other.ctime)
                && JceUtil.equals(this.mtime, other.mtime);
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
