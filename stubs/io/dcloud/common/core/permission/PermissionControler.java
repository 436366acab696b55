// Stand-in for the JS app host's SDK class of the same name, which no registry serves.
package io.dcloud.common.core.permission;

import android.app.Activity;

public class PermissionControler {
    /** Hands on to Android's runtime-permission request. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
