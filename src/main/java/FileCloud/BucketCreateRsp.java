/*
 * Holds an optional stResult at tag 0, a long ctime at tag 1 and four strings (accessUrl, path,
 * sourceUrl, innerSourceUrl) at tags 2 to 5. readFrom treats every tag as optional, writeTo skips
 * only null references, and display uses snake_case labels such as access_url and
 * inner_source_url.
 */
package FileCloud;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceUtil;

public final class BucketCreateRsp extends JceStruct implements Cloneable {

    public stResult result = null;
    public long ctime = 0;
    public String accessUrl = "";
    public String path = "";
    public String sourceUrl = "";
    public String innerSourceUrl = "";

    /**
     * Shared sample that gives the decoder the stResult type for tag 0; it is not assigned as any
     * instance's result by this class.
     */
    static stResult defaultResult = new stResult();

    public BucketCreateRsp() {
    }

    @Override
    public void readFrom(JceInputStream _jceInputStream) {
        this.result = (stResult) _jceInputStream.read(defaultResult, 0, false);
        // ctime is passed as its own fallback, so it stays 0 on a fresh instance when tag 1 is
        // missing.
        this.ctime = _jceInputStream.read(ctime, 1, false);
        this.accessUrl = _jceInputStream.readString(2, false);
        this.path = _jceInputStream.readString(3, false);
        this.sourceUrl = _jceInputStream.readString(4, false);
        this.innerSourceUrl = _jceInputStream.readString(5, false);
    }

    @Override
    public void writeTo(JceOutputStream _jceOutputStream) {
        if (this.result != null) {
            _jceOutputStream.write(this.result, 0);
        }
        // A long has no null state, so ctime is always encoded, even as 0.
        _jceOutputStream.write(this.ctime, 1);
        // Each string is guarded separately, so any subset of the four can be absent from the
        // output while the rest keep their own tags.
        if (this.accessUrl != null) {
            _jceOutputStream.write(this.accessUrl, 2);
        }
        if (this.path != null) {
            _jceOutputStream.write(this.path, 3);
        }
        if (this.sourceUrl != null) {
            _jceOutputStream.write(this.sourceUrl, 4);
        }
        if (this.innerSourceUrl != null) {
            _jceOutputStream.write(this.innerSourceUrl, 5);
        }
    }

    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.result, "result");
        _ds.display(this.ctime, "ctime");
        _ds.display(this.accessUrl, "access_url");
        _ds.display(this.path, "path");
        _ds.display(this.sourceUrl, "source_url");
        _ds.display(this.innerSourceUrl, "inner_source_url");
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
        BucketCreateRsp other = (BucketCreateRsp) obj;
        return JceUtil.equals(this.result, other.result)
                && JceUtil.equals(this.ctime, other.ctime)
                && JceUtil.equals(this.accessUrl, other.accessUrl)
                && JceUtil.equals(this.path, other.path)
                && JceUtil.equals(this.sourceUrl, other.sourceUrl)
                && JceUtil.equals(this.innerSourceUrl, other.innerSourceUrl);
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
