// Stand-in for the Aliyun device-risk SDK (net.security.device.api), which no registry serves.
package net.security.device.api;

import android.content.Context;
import android.os.Build;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Device token for risk checks: a SHA-256 of this device's build fields, the app's package and
 * the app key. No identifying data (such as ANDROID_ID) is read, as NO_IDENTIFY_DEVICE_DATA asks.
 */
public class SecurityDevice {
    public static final int NO_IDENTIFY_DEVICE_DATA = 1;
    private static final int SC_SUCCESS = 10000;
    private static final int SC_NOT_INIT = 10001;
    private static final int SC_INVALID_KEY = 10002;
    private static final SecurityDevice INSTANCE = new SecurityDevice();

    private volatile String token;

    private SecurityDevice() {
    }

    public static SecurityDevice getInstance() {
        return INSTANCE;
    }

    /** Fails for a blank app key; options are taken as given (only non-identifying data is read). */
    public void initWithOptions(Context context, String appKey, Map<String, String> options, SecurityInitListener listener) {
        if (appKey == null || appKey.trim().isEmpty()) {
            listener.onInitFinish(SC_INVALID_KEY);
            return;
        }
        String deviceData = String.join("|", Build.BRAND, Build.MANUFACTURER, Build.MODEL, Build.DEVICE,
            Build.FINGERPRINT, context.getPackageName(), appKey);
        token = sha256(deviceData);
        listener.onInitFinish(SC_SUCCESS);
    }

    public SecurityToken getDeviceToken() {
        String current = token;
        return current == null ? new SecurityToken(SC_NOT_INIT, null) : new SecurityToken(SC_SUCCESS, current);
    }

    private static String sha256(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
