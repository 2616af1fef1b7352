// Stand-in for the Baidu Map search SDK (not served by any registry): the address of a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
    private final String address;
    private final AddressComponent addressDetail;
    private final List<PoiInfo> poiList;

    ReverseGeoCodeResult(String address, AddressComponent addressDetail, List<PoiInfo> poiList) {
        this.address = address;
        this.addressDetail = addressDetail;
        this.poiList = poiList;
    }

    /** The formatted address. */
    public String getAddress() {
        return address;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    /** Points of interest near the point, or null when there are none. */
    public List<PoiInfo> getPoiList() {
        return poiList;
    }

    public static class AddressComponent {
        public String province;
        public String city;
    }
}
