// Stand-in for the Baidu map SDK (not served by any registry): receives cloud search results with
// their error code (the reply's status, or a client error code when no reply was parsed).
package com.baidu.mapapi.cloud;

public interface CloudListener {

    void onGetSearchResult(CloudSearchResult result, int error);

    void onGetDetailSearchResult(DetailSearchResult result, int error);

    void onGetCloudRgcResult(CloudRgcResult result, int error);
}
