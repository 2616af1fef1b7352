// Stand-in for the Baidu map SDK (not served by any registry): the result of a cloud reverse geocode.
// Only the status of the JSON reply is kept (0 is success, as the LBS cloud service answers).
package com.baidu.mapapi.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudRgcResult {
    public int status;

    /** Reads the reply's "status"; a reply without one throws and leaves the status unset. */
    public void parseFromJSON(JSONObject json) throws JSONException {
        status = json.getInt("status");
    }
}
