/*
 * Holds one advertisement's fields, either from the constructor or from a server JSON object via
 * fromJson. fromJson derives the local file path from the ad id and the URL's extension, then
 * applies display overrides from the prop string. duration and skip start at 5 and 0 and change
 * only when prop carries those keys.
 */
package com.car.ad;

import org.json.JSONObject;

public class AdItem {
    /**
     * AdManager.updateAds compares this directly with AdInfo.getPlayTime() and drops the ad once
     * it is earlier.
     */
    long endTime;
    public long adId;
    public String adUrl;
    public String adFile;
    public String linkUrl;
    public String position;
    public int duration = 5;
    public int skip = 0;
    /**
     * Comma-separated key=value text, such as "duration=10,skip=3", read by parseProp.
     */
    String prop;
    /**
     * Maximum number of local plays per client; 0 or less disables the limit in
     * AdManager.updateAds.
     */
    int singlePlayCount;

    public AdItem() {
    }

    public AdItem(long adId, String url, String link, String position, String file,
                  int duration, int skip, long endTime) {
        this.adId = adId;
        this.adUrl = url;
        this.linkUrl = link;
        this.position = position;
        this.adFile = file;
        this.duration = duration;
        this.skip = skip;
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(adid = " + adId + ",");
        sb.append("adurl = " + adUrl + ",");
        sb.append("adlink = " + linkUrl + ",");
        sb.append("position = " + position + ",");
        sb.append("expiredtime = " + endTime + ",");
        sb.append("prop = " + prop + ",");
        sb.append("singleplaycount = " + singlePlayCount + ",");
        sb.append("duration = " + duration + ",");
        sb.append("skip = " + skip + ",");
        sb.append("adfile = " + adFile + ")");
        return sb.toString();
    }

    void parseProp() {
        if (this.prop == null || this.prop.isEmpty()) {
            return;
        }
        try {
            // Example: "duration=10,skip=3" sets duration 10 and skip 3. A non-numeric value or an
            // item without '=' throws inside the try, which keeps earlier assignments and leaves
            // the remaining items unparsed.
            String[] items = this.prop.split(",");
            for (String item : items) {
                if (item.startsWith("duration")) {
                    duration = Integer.parseInt(item.split("=")[1]);
                } else if (item.startsWith("skip")) {
                    skip = Integer.parseInt(item.split("=")[1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static AdItem fromJson(JSONObject json, AdInfo config) {
        AdItem ad = new AdItem();
        ad.adId = json.optLong("adid");
        ad.adUrl = json.optString("adurl");
        ad.linkUrl = json.optString("linkurl");
        ad.position = json.optString("position");
        ad.endTime = json.optLong("endtime");
        ad.prop = json.optString("prop");
        ad.singlePlayCount = json.optInt("singleplaycount");
        String dir = config.getAdDir();
        // optString yields "" for a missing adurl, so pos is -1 and the item is rejected.
        // Otherwise the extension keeps its dot: ad 7 with ".../a.mp4" becomes dir +
        // "/adfile_7.mp4".
        int pos = ad.adUrl.lastIndexOf('.');

        if (pos == -1) {
            // A null return makes requestAds skip this entry.
            return null;
        }
        String ext = ad.adUrl.substring(pos);
        ad.adFile = dir + "/adfile_" + ad.adId + ext;
        ad.parseProp();
        return ad;
    }
}
