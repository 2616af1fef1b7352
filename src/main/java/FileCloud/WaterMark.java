package FileCloud;

import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.a_2;
import com.qq.taf.jce.b_2;
import com.qq.taf.jce.c_2;
import com.qq.taf.jce.d;

/**
 * Watermark picture and its position, numbered 0 to 2. No static defaults are needed, since no
 * field here is a nested struct or collection.
 */
public final class WaterMark extends JceStruct implements Cloneable {


    public String picUrl;

    /**
     * Positions are long, and a freshly built instance has both at 0.
     */
    public long posX;

    public long posY;

    public WaterMark() {
        picUrl = "";

        posX = 0;

        posY = 0;

    }

    @Override
    public void a(c_2 _os) {
        // Only picUrl can be left out. posX and posY are always passed.
        if (null != this.picUrl) {
            _os.a(this.picUrl, 0);
        }
        _os.a(this.posX, 1);
        _os.a(this.posY, 2);
    }

    @Override
    public void a(StringBuilder _os, int _level) {
        a_2 _ds = new a_2(_os, _level);
        _ds.a(this.picUrl, "pic_url");
        _ds.a(this.posX, "pos_x");
        _ds.a(this.posY, "pos_y");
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
        if (null == o) {
            return false;
        }
        WaterMark t = (WaterMark) o;
        return (
            d.a(this.picUrl, t.picUrl) && 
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
    public void a(b_2 _is) {
        this.picUrl = (_is.a(0, false));
        this.posX = (_is.a(this.posX, 1, false));
        this.posY = (_is.a(this.posY, 2, false));
    }

}
