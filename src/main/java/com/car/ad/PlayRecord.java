/*
 * Holds one ad play to report; AdManager.reportPlay builds it, and it is stored in AdStorage when
 * the send fails. id -1 marks a record not loaded from storage, and clicked -1 leaves the clicked
 * parameter out of the report.
 */
package com.car.ad;

class PlayRecord {
    long id = -1;
    long adId;
    long clientId;
    String city;
    String model;
    String token;
    long playTime;
    int clicked = -1;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(id = " + id + ",");
        sb.append("clientid = " + clientId + ",");
        sb.append("adid = " + adId + ",");
        sb.append("playtime = " + playTime + ",");
        sb.append("clicked = " + clicked + ",");
        sb.append("model = " + model + ",");
        sb.append("token = " + token + ",");
        sb.append("city = " + city + ")");
        return sb.toString();
    }
}
