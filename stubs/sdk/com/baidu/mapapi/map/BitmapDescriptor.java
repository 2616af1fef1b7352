// Stand-in for the Baidu Map SDK (not served by any registry): an overlay icon, kept as the
// resource it was made from.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
