// Stand-in for the Baidu Map SDK (not served by any registry): a point of interest tapped on the map.
package com.baidu.mapapi.map;

public final class MapPoi {
    MapPoi() {
    }
}
