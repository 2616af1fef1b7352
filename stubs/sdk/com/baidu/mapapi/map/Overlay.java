// Stand-in for the Baidu Map SDK (not served by any registry): an overlay on the map, keeping the
// options it was added with.
package com.baidu.mapapi.map;

public class Overlay {
    final OverlayOptions options;

    Overlay(OverlayOptions options) {
        this.options = options;
    }
}
