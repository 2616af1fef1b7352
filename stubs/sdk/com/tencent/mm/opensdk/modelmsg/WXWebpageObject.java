// Stand-in for the WeChat open SDK (not served by any registry): sign-in answers as WeChat does; share and pay reach no one.
package com.tencent.mm.opensdk.modelmsg;

/** A web page link to share. */
public final class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;
}
