/*
 * Describes a watermark image by its URL and a position given as two long values, encoded at tags
 * 0 to 2 and embedded in BucketVideoInfo at tag 5. It needs no static templates because its fields
 * are a string and primitives.
 */
package FileCloud;

import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceUtil;

public final class WaterMark extends JceStruct implements Cloneable {


    public String picUrl;

    public long posX;

    public long posY;

    /**
     * The position starts at 0 and the URL empty, so a default watermark still writes all three
     * tags.
     */
    public WaterMark() {
        picUrl = "";

        posX = 0;

        posY = 0;

    }

    @Override
    public void writeTo(JceOutputStream _os) {
        if (null != this.picUrl) {
            _os.write(this.picUrl, 0);
        }
        _os.write(this.posX, 1);
        _os.write(this.posY, 2);
    }

    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.picUrl, "pic_url");
        _ds.display(this.posX, "pos_x");
        _ds.display(this.posY, "pos_y");
    }

    /**
     * Shallow copy; the fields are a string and primitives, so no mutable object is shared.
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
        WaterMark t = (WaterMark) o;
        return (
            JceUtil.equals(this.picUrl, t.picUrl) && 
            this.posX==t.posX && 
            this.posY==t.posY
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
        this.picUrl = (_is.readString(0, false));
        // posX and posY are longs on both sides, and their current values are the fallbacks when
        // tag 1 or 2 is missing.
        this.posX = (_is.read(this.posX, 1, false));
        this.posY = (_is.read(this.posY, 2, false));
    }

}
