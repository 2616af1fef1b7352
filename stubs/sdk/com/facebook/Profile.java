// Stand-in for the Facebook Android SDK (not served by any registry): no user is signed in.
package com.facebook;

import android.net.Uri;

/**
 * A Facebook user's public profile. There is no current profile until one is set with
 * setCurrentProfile.
 */
public final class Profile {

    private static Profile currentProfile;

    private final String id;
    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final String name;
    private final Uri linkUri;

    public Profile(String id, String firstName, String middleName, String lastName, String name, Uri linkUri) {
        this.id = id;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.name = name;
        this.linkUri = linkUri;
    }

    /**
     * The SDK also restores a profile it cached at an earlier login; here there is only what
     * setCurrentProfile stored in this process.
     */
    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The Graph API picture address for this user at the given size. */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + Uri.encode(id) + "/picture").buildUpon()
                .appendQueryParameter("width", String.valueOf(Math.max(width, 0)))
                .appendQueryParameter("height", String.valueOf(Math.max(height, 0)))
                .build();
    }

    @Override
    public String toString() {
        return "Profile{id=" + id + ", firstName=" + firstName + ", middleName=" + middleName
                + ", lastName=" + lastName + ", name=" + name + ", link=" + linkUri + "}";
    }
}
