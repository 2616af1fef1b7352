// Stand-in for the Zego live video SDK (com.zego.zegoavkit2, native, not served by any registry):
// the extra audio a publisher may mix in. The stand-in carries no media, so it has no content.
package com.zego.zegoavkit2;

public class AuxData {
}
