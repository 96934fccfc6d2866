/*
 * Static helpers that report a fixed platform name, an OS label built from the release string, and
 * a phone or tablet class taken from the screen size.
 */
package com.gartalix.sdk.acanalyticssdk.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** 返回当前 app 平台类型. */
    public static String getAppPlatform() {
        return "Android";
    }

    /** 返回当前 os 版本 */
    public static String getOsType() {
        String v = Build.VERSION.RELEASE;
        // A null release yields "Android " with a trailing space.
        return "Android " + (v != null ? v : "");
    }

    public static String getDeviceStyle(Context context) {
        if (context == null) {
            return "phone";
        }

        Configuration conf = context.getResources().getConfiguration();
        // Keeps only the screen size bits: large and xlarge map to tablet, while small, normal or
        // undefined map to phone, as does a null context.
        int size = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (size == Configuration.SCREENLAYOUT_SIZE_LARGE
                || size == Configuration.SCREENLAYOUT_SIZE_XLARGE) ? "tablet" : "phone";
    }
}
