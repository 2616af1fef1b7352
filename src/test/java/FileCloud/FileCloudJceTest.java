/*
 * Checks that FileCloud JCE structs encode and decode to equal values, including nested structs,
 * lists and maps, and that display prints their fields. roundTrip writes one struct to a
 * JceOutputStream and reads those bytes into a fresh instance. shown renders a struct through
 * display starting at indent level 0.
 */
package FileCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** FileCloud structs survive a JCE encode/decode round trip, nested either way, and display their fields. */
public class FileCloudJceTest {

    private static <T extends JceStruct> T roundTrip(JceStruct in, T out) {
        JceOutputStream os = new JceOutputStream();
        in.writeTo(os);
        // Reading into a separate, newly made instance shows that the values come from the bytes
        // and not from shared references.
        out.readFrom(new JceInputStream(os.toByteArray()));
        return out;
    }

    private static String shown(JceStruct s) {
        StringBuilder sb = new StringBuilder();
        s.display(sb, 0);
        return sb.toString();
    }

    @Test
    public void bucketCreateReqWithVideoInfoRoundTrips() {
        BucketVideoInfo video = new BucketVideoInfo();
        video.needNotify = true;
        video.notifyUrl = "http://notify.example/cb";
        video.videoFormats = new ArrayList<Integer>(Arrays.asList(1, 300, 70000));
        video.waterMark = new WaterMark();
        video.waterMark.picUrl = "wm.png";
        // The value is above the int range, so it checks that posX keeps all 64 bits through the
        // encoding.
        video.waterMark.posX = 5000000000L;
        // A negative value covers signed encoding.
        video.waterMark.posY = -12;
        BucketCreateReq req = new BucketCreateReq();
        req.auth = new stAuth();
        req.path = "/videos";
        req.eauth = 2;
        req.refers = new ArrayList<String>(Arrays.asList("a.example", "b.example"));
        req.bucketVideoInfo = video;
        req.reservedAttrs = new HashMap<String, String>();
        req.reservedAttrs.put("region", "tj");

        BucketCreateReq back = roundTrip(req, new BucketCreateReq());

        assertEquals(req, back);
        // The nested struct is equal but is not the same object, so it was rebuilt from the bytes.
        assertNotSame(req.bucketVideoInfo, back.bucketVideoInfo);
        assertEquals(5000000000L, back.bucketVideoInfo.waterMark.posX);
        String text = shown(back);
        assertTrue(text, text.contains("path: /videos"));
        assertTrue(text, text.contains("bucket_video_info: {"));
        // The two leading spaces expect display to indent the nested struct's fields one level
        // deeper than bucket_video_info.
        assertTrue(text, text.contains("  notify_url: http://notify.example/cb"));
        assertTrue(text, text.contains("region: tj"));
    }

    @Test
    public void bucketStatRspWithCorsRulesRoundTrips() {
        BucketCorsRule rule = new BucketCorsRule();
        rule.origin = "*";
        rule.methods = "GET,PUT";
        rule.credentials = true;
        rule.maxAge = 86400;
        BucketCorsRule rule2 = new BucketCorsRule();
        // rule2 sets only origin, so fields left at their defaults must survive the round trip
        // too.
        rule2.origin = "https://web.example";
        BucketStatRsp rsp = new BucketStatRsp();
        rsp.result = new stResult();
        rsp.bizAttr = "biz";
        rsp.ctime = 1514534000L;
        rsp.bucketType = 1;
        rsp.corsRules = new ArrayList<BucketCorsRule>(Arrays.asList(rule, rule2));

        BucketStatRsp back = roundTrip(rsp, new BucketStatRsp());

        assertEquals(rsp, back);
        assertEquals(2, back.corsRules.size());
        assertEquals(86400, back.corsRules.get(0).maxAge);
        String text = shown(back);
        assertTrue(text, text.contains("biz_attr: biz"));
        // Lists are displayed with their element count in brackets.
        assertTrue(text, text.contains("cors_rules: [2]"));
        assertTrue(text, text.contains("origin: https://web.example"));
    }
}
