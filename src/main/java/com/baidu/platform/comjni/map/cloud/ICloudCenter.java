/*
 * Contract for three cloud search calls, each taking a full request URL and reporting its answer
 * through the listener installed with setListener.
 */
package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.cloud.CloudListener;

/**
 * The cloud (LBS) search requests: a POI search, a POI detail and a reverse geocode, each given as
 * the full request URL. A call returns false when no request was sent; the answer, or the failure,
 * goes to the listener.
 */
public interface ICloudCenter {

    void setListener(CloudListener listener);

    boolean searchPoi(String req);

    boolean searchDetail(String req);

    boolean searchRgc(String req);
}
