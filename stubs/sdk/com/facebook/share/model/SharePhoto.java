// Stand-in for the Facebook Android SDK (not served by any registry): no user is signed in.
package com.facebook.share.model;

import android.net.Uri;

/**
 * One photo to share, addressed by its image Uri.
 */
public final class SharePhoto {

    private final Uri imageUrl;

    private SharePhoto(Builder builder) {
        imageUrl = builder.imageUrl;
    }

    @Override
    public String toString() {
        return "SharePhoto{" + imageUrl + "}";
    }

    public static final class Builder {
        private Uri imageUrl;

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
