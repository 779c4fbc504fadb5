package com.norvirel.Frameworks.Utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    // True when the app holds the permission (manifest-granted or granted at runtime).
    public static boolean selfPermissionGranted(String permission, Context context) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
