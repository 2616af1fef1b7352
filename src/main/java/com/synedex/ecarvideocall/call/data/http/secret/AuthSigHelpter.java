/*
 * Signs request parameters. getSig sorts them by key and joins the non-empty ones as key=value
 * pairs, then passes that text through BASE64Encoder. It applies HMAC-SHA1 keyed with APP_KEY
 * followed by APP_SECRET, hashes the MAC with MD5 and returns 32 lowercase hex characters.
 * getOtherSign is a separate plain MD5 with uppercase hex output.
 */
package com.synedex.ecarvideocall.call.data.http.secret;

import android.content.Context;

import com.synedex.ecarvideocall.call.data.local.bean.register.NewRegisterInfoBean2;
import com.synedex.ecarvideocall.call.utils.EcarConfigUtils;
import com.synedex.ecarvideocall.call.utils.VideoSettingsManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthSigHelpter {

    private Context context;
    private String APP_KEY = "YOUR_APP_KEY";
    public final String APP_SECRET = "YOUR_APP_SECRET";
    private static final String HMAC_SHA1 = "HmacSHA1";
    private NewRegisterInfoBean2 newRegisterInfoBean;

    public AuthSigHelpter(){
        context = VideoSettingsManager.getInstance().getContext();
        EcarConfigUtils.getDeviceConfig();
    }

    /**
     * Get appkey
     * @return appkey
     */
    public String getAppKey() {
        return APP_KEY;
    }

    /**
     * 计算签名。
     *
     * @return 签名
     */
    public String getSig(Map<Object, Object> input) {

        // The TreeMap uses natural key order, so keys must be non-null and comparable with each
        // other. A failure here happens before the try and propagates to the caller.
        SortedMap sort = new TreeMap();
        sort.putAll(input);

        try {
            StringBuffer sb = new StringBuffer();
            Set<Map.Entry> mapSet = sort.entrySet();
            Iterator<Map.Entry> it = mapSet.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                // Null and empty values are left out; for example {b=2, a=1, c=} yields a=1&b=2.
                if (value != null && !"".equals(value)) {
                    sb.append(key + "=" + value + "&");
                }
            }
            // Removes the trailing &. When no pair was appended, lastIndexOf gives -1,
            // deleteCharAt throws, and the catch returns null.
            sb.deleteCharAt(sb.lastIndexOf("&"));
            String text = sb.toString();

            String signText = BASE64Encoder.encode(text.getBytes("UTF-8"));
            byte[] data = new byte[0];

            Mac mac = Mac.getInstance(HMAC_SHA1);
            String s = APP_KEY + APP_SECRET;

            mac.init(new SecretKeySpec(s.getBytes("UTF-8"), mac.getAlgorithm()));
            data = mac.doFinal(signText.getBytes("UTF-8"));

            // MD5 turns the 20-byte HMAC-SHA1 output into 16 bytes, hence 32 hex characters.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] sign = md5.digest(data);

            return byteArrayToHexString(sign);
        }
        catch(Exception ex) {
            return null;
        }
    }


    /**
     * 用java原生的摘要计算MD5，返回大写十六进制字符串
     * @param str 原文
     * @return
     */
    public  String getOtherSign(String str){

        char hexDigits[]={'0','1','2','3','4','5','6','7','8','9',
                'A','B','C','D','E','F'};
        // Uses the platform default charset, so non-ASCII input hashes to whatever bytes that
        // charset produces.
        byte[] btInput = str.getBytes();
        // 获得MD5摘要算法的 MessageDigest 对象
        MessageDigest mdInst = null;
        try {
            mdInst = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // 使用指定的字节更新摘要
        mdInst.update(btInput);
        // 获得密文
        byte[] md = mdInst.digest();
        // 把密文转换成十六进制的字符串形式
        int j = md.length;
        char[] Str = new char[j * 2];
        int k = 0;
        for (int i = 0; i < j; i++) {
            byte byte0 = md[i];
            // The byte is sign-extended to int, so & 0xf is needed after >>> 4 to keep only the
            // high nibble; for example 0xAB gives 'A' and then 'B'.
            Str[k++] = hexDigits[byte0 >>> 4 & 0xf];
            Str[k++] = hexDigits[byte0 & 0xf];
        }

        return new String(Str);
    }

    private static final String[] hexDigits = {
            "0", "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"
    };

    private static String byteArrayToHexString(byte[] b) {
        StringBuffer resultSb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            resultSb.append(byteToHexString(b[i]));
        }
        return resultSb.toString();
    }

    /**
     * Shifts negative bytes into 0..255 and splits them into two lowercase digits; for example -1
     * becomes 255, which gives 15 and 15, so "ff", and 10 gives "0a".
     */
    private static String byteToHexString(byte b) {
        int n = b;
        if (n < 0) {
            n = 256 + n;
        }
        int d1 = n / 16;
        int d2 = n % 16;
        return hexDigits[d1] + hexDigits[d2];
    }
}
