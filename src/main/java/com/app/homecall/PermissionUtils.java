package com.app.homecall;

import android.content.Context;
import android.content.pm.PackageManager;

import compat.core.content.ContextPermissions;

public class PermissionUtils {
    /**
     * True only when the permission is granted to this context right now.
     */
    public static boolean isGranted(Context context, String permission) {
        return ContextPermissions.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }


}
