package FileCloud;

import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.a_2;
import com.qq.taf.jce.b_2;
import com.qq.taf.jce.c_2;
import com.qq.taf.jce.d;

import java.util.ArrayList;

/**
 * Video settings of a bucket, numbered 1 to 5 with nothing at 0. Nested at 10 in BucketStatRsp and
 * at 7 in BucketUpdateReq.
 */
public final class BucketVideoInfo extends JceStruct implements Cloneable {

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
        // The shared default list holds one Integer 0. The waterMark default is a newly built
        // WaterMark.
        defaultVideoFormats = new ArrayList<Integer>();
        Integer myInt = 0;
        defaultVideoFormats.add(myInt);
        defaultWaterMark = new WaterMark();
    }

    @Override
    public void a(c_2 _os) {
        // Both booleans are always passed. notifyUrl, videoFormats and waterMark are skipped when
        // null.
        _os.a(this.needNotify, 1);
        if (null != this.notifyUrl) {
            _os.a(this.notifyUrl, 2);
        }
        if (null != this.videoFormats) {
            _os.a(this.videoFormats, 3);
        }
        _os.a(this.needWatermark, 4);
        if (null != this.waterMark) {
            _os.a(this.waterMark, 5);
        }
    }

    @Override
    public void a(StringBuilder _os, int _level) {
        a_2 _ds = new a_2(_os, _level);
        _ds.a(this.needNotify, "need_notify");
        _ds.a(this.notifyUrl, "notify_url");
        _ds.a(this.videoFormats, "video_formats");
        _ds.a(this.needWatermark, "need_watermark");
        _ds.a(this.waterMark, "water_mark");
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
        BucketVideoInfo t = (BucketVideoInfo) o;
        return (
            d.a(this.needNotify, t.needNotify) && 
            d.a(this.notifyUrl, t.notifyUrl) && 
            d.a(this.videoFormats, t.videoFormats) && 
            d.a(this.needWatermark, t.needWatermark) && 
            d.a(this.waterMark, t.waterMark)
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
        // Boolean reads pass the current value, which is false for a new instance.
        this.needNotify = (_is.a(this.needNotify, 1, false));
        this.notifyUrl = (_is.a(2, false));
        this.videoFormats = ((ArrayList<Integer>)_is.a((Object) defaultVideoFormats, 3, false));
        this.needWatermark = (_is.a(this.needWatermark, 4, false));
        this.waterMark = ((WaterMark)_is.a(defaultWaterMark, 5, false));
    }

}
