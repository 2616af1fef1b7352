/*
 * Holds a bucket's video settings: a notify flag with its URL, a list of integer video formats,
 * and a watermark flag with a nested WaterMark. Tags run from 1 to 5 with no tag 0, and readFrom
 * must read each field at the tag writeTo wrote it to. BucketStatRsp and BucketUpdateReq embed it
 * and decode it through their own static template instances.
 */
package FileCloud;

import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceUtil;

import java.util.ArrayList;

public final class BucketVideoInfo extends JceStruct implements Cloneable {

    /**
     * Templates for readFrom: an Integer list with a single sample 0 to fix the element type, and
     * a WaterMark instance for the nested struct.
     */
    static ArrayList<Integer> defaultVideoFormats;
    static WaterMark defaultWaterMark;

    public boolean needNotify;

    public String notifyUrl;

    public ArrayList<Integer> videoFormats;

    public boolean needWatermark;

    public WaterMark waterMark;

    public BucketVideoInfo() {
        needNotify = false;

        notifyUrl = "";

        videoFormats = null;

        needWatermark = false;

        waterMark = null;

    }

    static {
        defaultVideoFormats = new ArrayList<Integer>();
        Integer myInt = 0;
        defaultVideoFormats.add(myInt);
        defaultWaterMark = new WaterMark();
    }

    @Override
    public void writeTo(JceOutputStream _os) {
        // Booleans are written on every call, so a false needNotify still goes out at tag 1.
        _os.write(this.needNotify, 1);
        if (null != this.notifyUrl) {
            _os.write(this.notifyUrl, 2);
        }
        // A null list is omitted, but an empty list is written, so a reader can find tag 3 present
        // with no formats in it.
        if (null != this.videoFormats) {
            _os.write(this.videoFormats, 3);
        }
        _os.write(this.needWatermark, 4);
        if (null != this.waterMark) {
            _os.write(this.waterMark, 5);
        }
    }

    @Override
    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.needNotify, "need_notify");
        _ds.display(this.notifyUrl, "notify_url");
        _ds.display(this.videoFormats, "video_formats");
        _ds.display(this.needWatermark, "need_watermark");
        _ds.display(this.waterMark, "water_mark");
    }

    /**
     * Shallow copy: videoFormats and waterMark are shared with the original.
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
        BucketVideoInfo t = (BucketVideoInfo) o;
        return (
            JceUtil.equals(this.needNotify, t.needNotify) && 
            JceUtil.equals(this.notifyUrl, t.notifyUrl) && 
            JceUtil.equals(this.videoFormats, t.videoFormats) && 
            JceUtil.equals(this.needWatermark, t.needWatermark) && 
            JceUtil.equals(this.waterMark, t.waterMark)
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
        // needNotify and needWatermark use their current values as the fallback when their tags
        // are absent.
        this.needNotify = (_is.read(this.needNotify, 1, false));
        this.notifyUrl = (_is.readString(2, false));
        this.videoFormats = ((ArrayList<Integer>)_is.read((Object) defaultVideoFormats, 3, false));
        this.needWatermark = (_is.read(this.needWatermark, 4, false));
        // The nested watermark at tag 5 is decoded with defaultWaterMark supplying the struct
        // type.
        this.waterMark = ((WaterMark)_is.read(defaultWaterMark, 5, false));
    }

}
