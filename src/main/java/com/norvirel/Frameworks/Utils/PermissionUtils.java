package com.norvirel.Frameworks.Utils;

import android.content.Context;

import androidx.core.content.PermissionChecker;

public class PermissionUtils {

    // True when the app holds the permission (manifest-granted or granted at runtime).
    public static boolean selfPermissionGranted(String permission, Context context) {
        // PERMISSION_DENIED and PERMISSION_DENIED_APP_OP both give false.
        return PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
    }
}
