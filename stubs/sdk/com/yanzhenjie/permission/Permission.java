// Stand-in for AndPermission 2.x's Permission (served only as an AAR): the permission names and
// groups the project asks for, and their readable names.
package com.yanzhenjie.permission;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Permission {

    public static final String CAMERA = "android.permission.CAMERA";
    public static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    public static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";

    private Permission() {
    }

    public static final class Group {

        public static final String[] CAMERA = {Permission.CAMERA};
        public static final String[] LOCATION = {Permission.ACCESS_FINE_LOCATION, Permission.ACCESS_COARSE_LOCATION};
        public static final String[] MICROPHONE = {Permission.RECORD_AUDIO};

        private Group() {
        }
    }

    /** One readable name per permission group in the list, in first-seen order, without repeats. */
    public static List<String> transformText(Context context, List<String> permissions) {
        List<String> names = new ArrayList<>();
        for (String permission : permissions) {
            String name;
            // The context is ignored and the names are fixed English words, while the library
            // reads localized names from its string resources.
            switch (permission) {
                case CAMERA:
                    name = "Camera";
                    break;
                case ACCESS_FINE_LOCATION:
                case ACCESS_COARSE_LOCATION:
                    name = "Location";
                    break;
                case RECORD_AUDIO:
                    name = "Microphone";
                    break;
                default:
                    name = permission.substring(permission.lastIndexOf('.') + 1);
                    break;
            }
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }
}
