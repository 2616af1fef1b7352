// Stand-in for the Facebook Android SDK (not served by any registry): no user is signed in.
package com.facebook.share.model;

/**
 * Base of the content kinds a ShareDialog can show.
 */
public abstract class ShareContent {
}
