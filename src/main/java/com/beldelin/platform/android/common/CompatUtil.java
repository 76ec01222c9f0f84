package com.beldelin.platform.android.common;

import android.app.Activity;
import android.os.Build;

public class CompatUtil {
    /**
     * Asks for the permissions with request code 1002; the answer reaches the activity's
     * onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, 1002);
        }
    }
}
