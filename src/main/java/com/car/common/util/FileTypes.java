/*
 * Sorts a file name into one of three int kinds by its extension, and turns a kind into the MIME
 * pattern used for sharing. getType lowercases the text after the last dot and checks the image
 * list before the video list, so an extension put in both lists would count as an image.
 * getMimeType maps the kind back, with every unknown kind falling to the catch-all pattern.
 */
package com.car.common.util;

import java.util.Locale;

/**
 * File kinds of the media the apps show and share: 0 = other, 1 = image, 2 = video (the same
 * numbers as forum attachments use).
 */
public final class FileTypes {

    private static final int TYPE_OTHER = 0;
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 2;

    private static final String[] IMAGE_EXTENSIONS = {
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif"
    };
    private static final String[] VIDEO_EXTENSIONS = {
            "mp4", "m4v", "mov", "3gp", "3g2", "avi", "mkv", "ts", "webm", "flv", "wmv", "mpg", "mpeg"
    };

    private FileTypes() {
    }

    /**
     * The kind of a file from its name's extension (case does not matter): 1 for an image, 2 for a
     * video, 0 for anything else or a name without an extension.
     */
    public static int getType(String fileName) {
        if (fileName == null) {
            return TYPE_OTHER;
        }
        // Only the last dot counts, so "a.mp4.jpg" is an image.
        int dot = fileName.lastIndexOf('.');
        // A trailing dot counts as no extension, so "clip." gives 0, just as "clip" does. A
        // leading dot still yields an extension, so ".mp4" gives 2.
        if (dot < 0 || dot == fileName.length() - 1) {
            return TYPE_OTHER;
        }
        // Locale.US keeps lowercasing the same whatever the device language, so "IMG.JPG" gives
        // "jpg" and kind 1.
        String ext = fileName.substring(dot + 1).toLowerCase(Locale.US);
        for (String e : IMAGE_EXTENSIONS) {
            if (e.equals(ext)) {
                return TYPE_IMAGE;
            }
        }
        for (String e : VIDEO_EXTENSIONS) {
            if (e.equals(ext)) {
                return TYPE_VIDEO;
            }
        }
        return TYPE_OTHER;
    }

    /**
     * The MIME type used to share files of a kind: "image/*" for 1, "video/*" for 2 and "*&#47;*"
     * for any other kind. The share panels also pass it around as their share type.
     */
    public static String getMimeType(int type) {
        switch (type) {
            case TYPE_IMAGE:
                return "image/*";
            case TYPE_VIDEO:
                return "video/*";
            default:
                return "*/*";
        }
    }
}
