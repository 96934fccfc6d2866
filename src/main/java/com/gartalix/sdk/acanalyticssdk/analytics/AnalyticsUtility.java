/*
 * Static helpers for an Android analytics client. They collect device, network and app facts,
 * derive MD5-based device tokens, and keep settings and queued events in SharedPreferences. Each
 * event builder starts from generateBaseEvent, which fills app, tenant, soft token, user id and
 * trigger time from an ACAnalyticsConfigVO, and then adds its own fields. recordEventData appends
 * events to a JSON report stored under "eventData" in a preferences file named from appId and
 * tenantId. collectReportData moves that report into "tmpData", merging it with any batch already
 * there, and returns it; clearTmpReportData drops the batch. The only in-memory mutable state is
 * the volatile current user id; everything else is read from preferences files or from the system.
 */
package com.gartalix.sdk.acanalyticssdk.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;

import com.gartalix.sdk.acanalyticssdk.api.ACAnalyticsConfigVO;
import com.gartalix.sdk.acanalyticssdk.encryption.HexConverter;
import com.gartalix.sdk.acanalyticssdk.encryption.PEncryption;
import com.gartalix.sdk.acanalyticssdk.encryption.SignatureUtils;
import com.gartalix.sdk.acanalyticssdk.event.EventAppReport;
import com.gartalix.sdk.acanalyticssdk.event.EventBase;
import com.gartalix.sdk.acanalyticssdk.event.EventCustom;
import com.gartalix.sdk.acanalyticssdk.event.EventError;
import com.gartalix.sdk.acanalyticssdk.event.EventPage;
import com.gartalix.sdk.acanalyticssdk.event.EventStartup;
import com.gartalix.sdk.acanalyticssdk.event.EventUsage;
import com.gartalix.sdk.acanalyticssdk.ref.RefDigManager;
import com.gartalix.sdk.acanalyticssdk.util.DeviceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsUtility implements AnalyticsConstants {

    /**
     * Read and written from any thread without locking; volatile makes a value set on one thread
     * visible to readers on others. It stays null until setCurrentUserId is called.
     */
    private static volatile String sCurrentUserId;

    /**
     * Takes priority over the session lookup: once this holds a non-empty value,
     * getCurrentUserId(Context) returns it without any reflection. Setting null or "" turns the
     * session lookup back on.
     */
    public static void setCurrentUserId(String userId) {
        sCurrentUserId = userId;
    }

    public static String getCurrentUserId() {
        return sCurrentUserId;
    }
    /**
     * Resolves the user id in three steps: the explicitly set field, then the host app's session
     * through reflection, then the field again. The last step is reached only when the field is
     * null or empty, so the result is then null or "", which generateBaseEvent turns into "".
     */
    public static String getCurrentUserId(Context context) {
        if (!TextUtils.isEmpty(sCurrentUserId)) {
            return sCurrentUserId;
        }
        String current = getUserIdFromSession(context);
        if (!TextUtils.isEmpty(current)) {
            return current;
        } else {
            return sCurrentUserId;
        }
    }

    /**
     * Finds a session utility class by name at run time, so the SDK has no compile-time dependency
     * on it. Any failure, including the class being absent, is swallowed by the Throwable catch
     * and gives null.
     */
    private static String getUserIdFromSession(Context context) {
        if (context == null) {
            return null;
        }
        try {
            Class<?> sessionUtilsClazz = Class.forName("com.linewell.common.utils.AppSessionUtils");
            Method getInstance = sessionUtilsClazz.getMethod("getInstance");
            // Invoking with a null receiver works only because getInstance is expected to be
            // static.
            Object sessionInstance = getInstance.invoke(null);
            Method getUserId = sessionUtilsClazz.getMethod("getUserId", Context.class);
            Object current = getUserId.invoke(sessionInstance, context.getApplicationContext());
            // The first source is getUserId(Context). Only a non-empty String is accepted;
            // anything else falls through to the login info object.
            if (current instanceof String && !TextUtils.isEmpty((String) current)) {
                return (String) current;
            }
            Method getLoginInfo = sessionUtilsClazz.getMethod("getLoginInfo", Context.class);
            Object loginInfo = getLoginInfo.invoke(sessionInstance, context.getApplicationContext());
            if (loginInfo != null) {
                // The method is looked up on the login info's runtime class, so any object with a
                // public no-arg getUserId works here.
                Method getLoginUserId = loginInfo.getClass().getMethod("getUserId");
                Object LoginUserId = getLoginUserId.invoke(loginInfo);
                if (LoginUserId instanceof String && !TextUtils.isEmpty((String) LoginUserId)) {
                    return (String) LoginUserId;
                } else {
                    return null;
                }
            }
        } catch (Throwable e) {
        }

        // Reached when the login info is null or when a reflective call throws.
        return null;
    }

    /**
     * Builds the string "md5=<hash>;ts=<ts>", where the hash is the lower-case hex MD5 of
     * appId:appKey:ts. For appId "a", appKey "k" and ts "12345" the hashed text is "a:k:12345" and
     * the result ends in ";ts=12345". Null config fields are joined as the text "null".
     */
    public static String getAppVerifyCode(ACAnalyticsConfigVO configVO, String ts) {
        StringBuilder sb = new StringBuilder();
        sb.append("md5");
        sb.append("=");
        String appid = configVO.m_appId;
        String appKey = configVO.m_appkey;
        sb.append(getMD5Code(appid + ":" + appKey + ":" + ts));
        sb.append(";");
        sb.append("ts");
        sb.append("=");
        sb.append(ts);
        return sb.toString();
    }

    /**
     * 获取上次保存的host地址
     */
    public static String getHost(Context context) {
        // Mode 0 is MODE_PRIVATE. Returns null until setHost has stored a value.
        SharedPreferences sp = context.getSharedPreferences("analysis_host", 0);
        return sp.getString("host", null);
    }

    /**
     * 保存上次的host地址
     */
    public static void setHost(Context context, String host) {
        SharedPreferences sp = context.getSharedPreferences("analysis_host", 0);
        Editor editor = sp.edit();
        editor.putString("host", host);
        // commit writes synchronously on the caller's thread, so the host is on disk before
        // setHost returns.
        editor.commit();
    }

    // 获取当前版本的唯一标识，并且加密。key为当前包名
    public static String getEncryptAppSign(Context context) {
        // The identifier's default-charset bytes go through PEncryption.os_decrypt with the
        // package name as key, and the output bytes are then hex encoded.
        String identifier = SignatureUtils.getCurrentAppIdentifier(context);
        byte[] straByte = identifier.getBytes();
        byte[] outData = PEncryption.os_decrypt(straByte, straByte.length,
                context.getPackageName());
        identifier = HexConverter.BinaryToHexString(outData);
        return identifier;
    }

    // 得到品牌
    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * 获得手机制造商
     */
    public static String getManufacturerName() {
        return Build.MANUFACTURER;
    }

    /**
     * 获取本地ip的地址，
     */
    public static String getLocalIpAddress() {
        // Returns the first non-loopback address in the order that interfaces and their addresses
        // are enumerated, so it can be IPv4 or IPv6 and can be link-local. Returns null when there
        // is no such address or when enumeration throws SocketException.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {

                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {

                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Maps the active network to "WIFI", "GPRS", "3G", "4G" or "none". A null context, a missing
     * connectivity service, no active or no available network, other network types, and mobile
     * subtypes outside the listed groups (unknown included) all give "none". A SecurityException
     * from either service also gives "none".
     */
    public static String getNetName(Context context) {
        if (context == null) {
            return "none";
        }
        try {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getApplicationContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            if (connManager == null) {
                return "none";
            }
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        return "WIFI";
                    case ConnectivityManager.TYPE_MOBILE:
                        // The mobile subtype comes from the telephony service of the context as
                        // passed, not from the application context used above.
                        switch (((TelephonyManager) context
                                .getSystemService(Context.TELEPHONY_SERVICE)).
                                getNetworkType()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                return "GPRS";
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                return "3G";
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                return "4G";
                            // These breaks leave only the inner switch; the outer break that
                            // follows then falls through to "none".
                            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (SecurityException e) {
        }

        return "none";
    }

    public static String getDeviceResolution(Context context) {
        if (context == null) {
            return null;
        }
        // Returns the current display metrics as width*height in pixels, e.g. "1080*1920"; a null
        // context gives null.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /**
     * Joins the entries as key:value pairs separated by commas, in the map's iteration order;
     * {a=1, b=2} iterated in that order gives "a:1,b:2". A null or empty map gives "", and null
     * keys or values appear as "null". The first-entry test works because every pair contains ":",
     * so str is never "" after the first entry.
     */
    public static String getMapToString(Map<?, ?> map) {
        String str = "";
        if (map != null) {
            for (Object key : map.keySet()) {
                if ("".equals(str)) {
                    str = key + ":" + map.get(key);
                } else {
                    str = str + "," + key + ":" + map.get(key);
                }
            }
        }

        return str;
    }

    /**
     * Formats local time as year-month-day hour:minute:second with no zero padding. Time.month is
     * zero-based, hence the +1: month index 2 prints as 3, and a minute of 7 prints as "7", not
     * "07". Strings of different widths therefore don't sort in time order.
     */
    public static String getNowTime() {
        Time t = new Time();
        // Time与Calendar 功能类似
        int year;
        int month;
        int day;
        int hour;
        int minute;
        int second;
        t.setToNow(); // 取得系统时间。
        year = t.year;
        month = t.month + 1;
        day = t.monthDay;
        hour = t.hour;
        minute = t.minute;
        second = t.second;
        String sTime = year + "-" + month + "-" + day + " " + hour + ":"
                + minute + ":" + second;

        return sTime;
    }

    /**
     * Reads the same clock as getNowTime but returns only "year_month" with an unpadded month;
     * month index 0 gives the suffix "_1".
     */
    public static String getCurYearAndMonth() {
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int year = t.year;
        int month = t.month + 1;
        return year + "_" + month;
    }

    /**
     * Loads the app label through the package manager, saves it under "appName" in the storeName
     * preferences, and returns "label;appVer". appVer is passed through as given, not read from
     * the package. Returns null without writing anything when the package lookup fails.
     */
    public static String getAppNameVer(Context context, String storeName, String appVer) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            String appName = pinfo.applicationInfo.loadLabel(
                    context.getPackageManager()).toString();
            SharedPreferences sp = context.getSharedPreferences(storeName, 0);
            Editor editor = sp.edit();
            editor.putString("appName", appName);
            editor.commit();
            return appName + ";" + appVer;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * 得到标识符
     *
     * @param context
     * @param appId
     * @param storeName
     */
    public static String getSoftToken(Context context, String appId, String storeName) {
        // Returns the token cached in the storeName preferences if one exists. Otherwise it hashes
        // the MAC address, device id, CPU serial and appId with getMD5Code. The result is cached
        // only when MAC or device id is non-empty, so a device with neither recomputes on every
        // call and can get a different token once either becomes readable.
        LogUtils.o("---dev test debug start---");

        SharedPreferences preferencs = context
                .getSharedPreferences(storeName, 0);
        String st = preferencs.getString("softToken", null);

        if (null != st)// 如果存在了则直接返回
        {
            LogUtils.o("getST: from LocalStorage---" + st);
            LogUtils.o("---dev test debug end---");
            return st;
        }

        // The slots are filled in order. If a call throws, that slot and every later one stay null
        // and hash as empty strings; for example, a failing getDeviceId also leaves the CPU serial
        // and appId out of the hash.
        String array[] = new String[4];
        try {
            array[0] = getMacAddress(context);
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            array[1] = tm.getDeviceId();// imei
            array[2] = getCPUSerial();// 设备号
            array[3] = appId;// appId
            LogUtils.o("getST: " + array[0] + "  "
                    + array[1] + "  " + array[2] + "  "
                    + array[3]);
        } catch (Exception e) {
            LogUtils.oe("getSoftToken", e);
            e.printStackTrace();
        }

        // Hashing runs even when collection failed, so a token is produced whenever MD5 is
        // available.
        String checkSum = getMD5Code(array);

        // When neither hardware id is available, the hash is returned but not stored.
        if (TextUtils.isEmpty(array[0]) && TextUtils.isEmpty(array[1])) {
            LogUtils.o("getST: calculated with no mac or imei--"
                    + checkSum);
            LogUtils.o("---dev test debug end---");
            return checkSum;
        } else {
            LogUtils.o("getST: calculated---" + checkSum);
            LogUtils.o("---dev test debug end---");
        }

        // From here on the cached value wins on later calls, even if the device values change.
        Editor editor = preferencs.edit();
        editor.putString("softToken", checkSum);
        editor.commit();

        return checkSum;
    }

    /**
     * Uses the same four inputs and the same hash as getSoftToken but never reads or writes
     * preferences, so each call reflects the current device values. With identical inputs it
     * equals a freshly computed getSoftToken result.
     */
    public static String getWidgetSoftToken(Context context, String appId) {
        String array[] = new String[4];
        try {
            array[0] = getMacAddress(context);
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            array[1] = tm.getDeviceId();// imei
            array[2] = getCPUSerial();// 设备号
            array[3] = appId;// appId
        } catch (Exception e) {
            e.printStackTrace();
        }

        String checkSum = getMD5Code(array);

        return checkSum;
    }

    // mac
    public static String getMacAddress(Context context) {
        // Tries the Wi-Fi connection info first and reads the wlan0 sysfs file only when that
        // gives null. An exception in the first attempt, such as a null manager, is logged and
        // also leads to the fallback. The fallback returns "" rather than null when it can't read
        // anything.
        String macAddress = null;
        try {
            WifiManager wifiMgr = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
        } catch (Exception e) {
            LogUtils.oe("getMacAddress", e);
            e.printStackTrace();
        }
        if (macAddress == null) {
            macAddress = getMac();
        }
        return macAddress;
    }

    /**
     * Runs cat on the wlan0 address file and returns its first output line, trimmed. Returns ""
     * when the process prints nothing or an IOException occurs, and the process is destroyed in
     * finally in every case.
     */
    private static String getMac() {
        String macSerial = "";
        String str = "";
        Process pp = null;
        try {
            pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            // At most one line is read: a non-null line breaks out of the loop, and a null line
            // ends it through the loop condition.
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
        } catch (IOException ex) {
            LogUtils.oe("getMac", ex);
            // 赋予默认值
            ex.printStackTrace();
        } finally {
            destroyProcess(pp);
        }
        return macSerial;
    }

    /**
     * Scans /proc/cpuinfo for the first line containing "Serial" and returns the trimmed text
     * after its first colon; "Serial : 1234abcd" gives "1234abcd". If no such line exists or
     * reading fails, the preset sixteen-character default is returned.
     */
    private static String getCPUSerial() {
        String str = "", strCPU = "", cpuAddress = "0000000000000000";
        Process pp = null;
        try { // 读取CPU信息
            pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            // 查找CPU序列号
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) { // 查找到序列号所在行
                    if (str.indexOf("Serial") > -1) { // 提取序列号
                        // On a line without ':', indexOf returns -1, so the substring starts at 0
                        // and the whole line is kept.
                        strCPU = str.substring(str.indexOf(":") + 1,
                                str.length()); // 去空格
                        cpuAddress = strCPU.trim();
                        break;
                    }
                } else { // 文件结尾
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();// 保留默认值
        } finally {
            destroyProcess(pp);
        }
        return cpuAddress;
    }

    /**
     * Closes the process's output stream before destroy, ignoring close failures. A null process
     * does nothing, so callers may pass one that never started.
     */
    private static void destroyProcess(Process process) {
        if (process == null) {
            return;
        }
        try {
            process.getInputStream().close();
        } catch (IOException e) {
        }
        process.destroy();
    }


    // 生成签名，app的id+appKey + md5加密
    public static String getAppIdAppKeyMD5(String appId, String appKey) {
        // Logs both inputs, then returns the hex MD5 of "appId:appKey", which is the same as
        // getMD5Code(appId + ":" + appKey).
        LogUtils.o(appId + " "
                + appKey);
        String array[] = new String[1];
        array[0] = appId + ":" + appKey;

        String checkSum = getMD5Code(array);

        return checkSum;
    }

    /**
     * 得到唯一标识号
     *
     * @param context
     * @return
     */
    public static String getDeviceToken(Context context) {
        // Uses the "app" preferences file, the same file getSoftToken uses when called from
        // generateBaseEvent. The keys differ, so the two tokens are stored side by side.
        return getDeviceToken(context, "app");
    }

    /**
     * Like getSoftToken, but it hashes only MAC, device id and CPU serial, with no app id. It
     * caches the result every time, even when all inputs were empty. An exception during
     * collection is swallowed; the remaining slots stay null and hash as "".
     */
    private static String getDeviceToken(Context context, String storeName) {
        SharedPreferences preferencs = context
                .getSharedPreferences(storeName, 0);
        String token = preferencs.getString("deviceToken", null);

        if (token != null) {
            return token;
        }

        String[] array = new String[3];
        try {
            array[0] = getMacAddress(context);
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            array[1] = tm.getDeviceId();// imei
            array[2] = getCPUSerial(); // 设备号
        } catch (Exception e) {
        }

        token = getMD5Code(array);
        Editor editor = preferencs.edit();
        editor.putString("deviceToken", token);
        editor.commit();

        return token;
    }

    /**
     * MD5码的生成
     *
     * @param str
     * @return
     */
    public static String getMD5Code(String str) {
        // Wraps the string in a one-element array, so a null str hashes like "" instead of
        // returning null.
        String array[] = new String[1];
        array[0] = str;
        return getMD5Code(array);
    }

    /**
     * Feeds each element's default-charset bytes, in order, into a single MD5 digest, treating
     * null elements as "", and returns 32 lower-case hex characters. The parts are not delimited,
     * so {"ab","c"} and {"a","bc"} hash the same. A null or empty array returns null, and so does
     * a missing MD5 provider.
     */
    public static String getMD5Code(String[] array) {
        // 生成加密后的摘要
        byte[] by1;
        if (array == null || array.length == 0) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            for (String aArray : array) {
                if (aArray == null) {
                    aArray = "";
                }
                md.update(aArray.getBytes());
            }
            by1 = md.digest();
            StringBuffer md5StrBuff = new StringBuffer();
            for (byte b : by1) {
                // Java bytes are signed, so the mask maps them to 0..255; byte -1 becomes 255,
                // which prints as "ff".
                int temp = b & 0xFF;
                // Values 0..15 print as a single hex digit, so a leading zero keeps two characters
                // per byte; 10 becomes "0a".
                if (temp <= 0XF) {
                    md5StrBuff.append("0");
                }
                md5StrBuff.append(Integer.toHexString(temp));
            }
            return md5StrBuff.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getMainAppKey() {
        return "";
    }

    private static String decodeStr(String org) {
        char[] dic1 = {'d', 'b', 'e', 'a', 'f', 'c'};
        char[] dic2 = {'2', '4', '0', '9', '7', '1', '5', '8', '3', '6'};

        String fstDeltaStr = "";
        for (int i = 0; i < org.length(); i++) {
            if (org.charAt(i) == '-') {
            } else {
                fstDeltaStr = fstDeltaStr + org.charAt(i);
            }
        }

        String resStr = "";
        for (int i = 0; i < fstDeltaStr.length(); i++) {
            if (i == 8 || i == 12 || i == 16 || i == 20) {
                resStr += "-";
            }
            resStr = resStr + fstDeltaStr.charAt(fstDeltaStr.length() - i - 1);

        }
        String res = "";
        for (int i = 0; i < resStr.length(); i++) {
            char org2 = resStr.charAt(i);
            if (org2 >= 'a' && org2 <= 'f') {
                org2 = dic1[org2 - 'a'];
            } else if (org2 >= '0' && org2 <= '9') {
                org2 = dic2[org2 - '0'];
            }
            res = res + org2;
        }

        return res;
    }

    /**
     * 获取手机的运营商
     */
    public static String getMobileOperatorName(Context context) {
        // Reads the network operator code only when the SIM state equals 5. Four fixed codes map
        // to three fixed names (two codes share one name), any other code falls back to
        // getSimOperatorName, and every other SIM state gives "unKnown". The telephony service is
        // expected to be non-null here.
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String result;
        if (telephonyManager.getSimState() == 5) {
            String NetworkOperator = telephonyManager.getNetworkOperator();
            if (NetworkOperator.equals("46000") || NetworkOperator.equals("46002")) {
                result = "中国移动";
            } else if (NetworkOperator.equals("46001")) {
                result = "中国联通";
            } else if (NetworkOperator.equals("46003")) {
                result = "中国电信";
            } else {
                result = telephonyManager.getSimOperatorName();
            }
        } else {
            result = "unKnown";
        }
        return result;
    }

    private final static boolean isLog = true;

    public static void log(String msg) {
        // Forwards straight to LogUtils.o with no extra filtering.
        LogUtils.o(msg);

    }

    public static String getSerialNumber() {
        // Reads the "ro.serialno" system property through reflection; any exception leaves the
        // result null. The value is also printed to standard output.
        String serial = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // The Class object is passed as the receiver; it is ignored because get is static.
            serial = (String) get.invoke(c, "ro.serialno");
            System.out.println(serial);
        } catch (Exception e) {

        }

        return serial;
    }

    public static void setReportTime(Context context, ACAnalyticsConfigVO configVO) {
        // Stores getNowTime's formatted string under "reportTime" in the file for this app and
        // tenant; getReportTime reads it back, or null if it was never set.
        SharedPreferences sp = getAnalyticsSharePreferences(context, configVO.m_appId, configVO.m_tenantId);
        Editor editor = sp.edit();
        editor.putString("reportTime", getNowTime());
        editor.commit();
    }

    public static String getReportTime(Context context, ACAnalyticsConfigVO configVO) {
        SharedPreferences sp = getAnalyticsSharePreferences(context, configVO.m_appId, configVO.m_tenantId);
        return sp.getString("reportTime", null);
    }

    public static void setReportAddress(Context context, ACAnalyticsConfigVO configVO, String address) {
        SharedPreferences sp = getAnalyticsSharePreferences(context, configVO.m_appId, configVO.m_tenantId);
        Editor editor = sp.edit();
        editor.putString("addressAnalytics", address);
        editor.commit();
    }

    public static String getReportAddress(Context context, ACAnalyticsConfigVO configVO) {
        SharedPreferences sp = getAnalyticsSharePreferences(context, configVO.m_appId, configVO.m_tenantId);
        // Returns "" rather than null when no address has been stored.
        return sp.getString("addressAnalytics", "");
    }

    public static long getSingleUseDurationSecs(Context context, ACAnalyticsConfigVO configVO) {
        long result = 0;
        // Passes null as appId, so the file is keyed by tenant only and the duration is shared by
        // every app id under that tenant; the traffic counters below use the per-app file instead.
        // Returns 0 when the value is unset or is not a long, since getLong's ClassCastException
        // is caught here.
        SharedPreferences sp = getAnalyticsSharePreferences(context, null, configVO.m_tenantId);
        try {
            result = sp.getLong("appTotalTime", 0);
        } catch (Exception e) {
            LogUtils.oe("getSingleUseDurationSecs", e);
        }
        return result;
    }

    public static void setSingleUseDurationSecs(Context context, ACAnalyticsConfigVO configVO, long singleUseDurationSecs) {
        SharedPreferences sp = getAnalyticsSharePreferences(context, null, configVO.m_tenantId);
        Editor editor = sp.edit();
        editor.putLong("appTotalTime", singleUseDurationSecs);
        editor.commit();
    }

    public static long[] getSingleUseTrafficBytes(Context context, ACAnalyticsConfigVO configVO) {
        // Index 0 holds upload bytes and index 1 download bytes, both 0 when unset. If reading
        // throws partway, any value already read is kept.
        long[] bytes = new long[2];
        SharedPreferences sp = getAnalyticsSharePreferences(context, configVO.m_appId, configVO.m_tenantId);
        try {
            bytes[0] = sp.getLong("appSingleUploadTraffic", 0);
            bytes[1] = sp.getLong("appSingleDownloadTraffic", 0);
        } catch (Exception e) {
            LogUtils.oe("getSingleUseTrafficBytes", e);
            e.printStackTrace();
        }

        return bytes;
    }

    public static void setSingleUseTrafficBytes(Context context, long singleUploadTraffic, long singleDownloadTraffic, ACAnalyticsConfigVO configVO) {
        // Takes the two traffic values before configVO, unlike the getter. Both values are written
        // in one commit.
        SharedPreferences sp = getAnalyticsSharePreferences(context, configVO.m_appId, configVO.m_tenantId);
        Editor editor = sp.edit();
        editor.putLong("appSingleUploadTraffic", singleUploadTraffic);
        editor.putLong("appSingleDownloadTraffic", singleDownloadTraffic);
        editor.commit();
    }

    public static boolean isNetworkAvailable(Context context) {
        // True only when an active network reports itself connected. Unlike getNetName, it doesn't
        // check the service for null or catch SecurityException.
        ConnectivityManager cm = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String collectCrashErrorLog(Context context) {
        // Reports each crash file once. The path a crash handler saved in the "crash" preferences
        // is compared with the last reported path in "analyticsData", and a match gives null. A
        // new path is recorded before the file is read, so an unreadable file is still marked
        // reported and gives null. Otherwise it returns the file content decoded as UTF-8.
        String crashReport = null;
        SharedPreferences preferencs = context
                .getSharedPreferences("crash", 0);
        String crashFilePath = preferencs.getString("saveCrashInfo2File", null);
        SharedPreferences analyticsShare = context.getSharedPreferences("analyticsData", 0);
        if (!TextUtils.isEmpty(crashFilePath)) {
            String lastTimeCrashFilePath = analyticsShare.getString("lastTimeReportCrashFilePath", null);
            if (crashFilePath.equals(lastTimeCrashFilePath)) {
                crashFilePath = null;
            } else {
                Editor editor = analyticsShare.edit();
                editor.putString("lastTimeReportCrashFilePath", crashFilePath);
                editor.commit();
            }
        }
        if (!TextUtils.isEmpty(crashFilePath)) {
            InputStream crashStream = null;
            try {
                crashStream = new FileInputStream(new File(crashFilePath));
                String inputStream = InputStreamUtils.InputStreamTOString(
                        crashStream, "UTF-8");
                crashReport = inputStream;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != crashStream) {
                    try {
                        crashStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return crashReport;

    }

    public static String collectCrashErrorLog2(Context context) {
        // Dumps the current logcat buffer, filtered to AndroidRuntime error lines with the extra
        // arguments shown. It builds a report only if the dump mentions both an exception and the
        // package name, then clears the log with "logcat -c". Returns "" when nothing qualifies or
        // when any step throws.
        String result = "";
        Process process = null;
        try {
            String packageName = context.getPackageName();
            List<String> cmdList = new ArrayList<String>();
            cmdList.add("logcat");
            cmdList.add("-d");
            cmdList.add("-v");
            cmdList.add("time");
            cmdList.add("-s");
            cmdList.add("AndroidRuntime:E");
            cmdList.add("-p");
            cmdList.add(packageName);
            process = Runtime.getRuntime()
                    .exec(cmdList.toArray(new String[cmdList.size()]));
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()), 1024);
            Time time = new Time();
            time.setToNow();
            String errTime = null;
            String errLog = "";
            String line = reader.readLine();
            boolean hasException = false;
            boolean hasPackageName = false;
            while (line != null) {
                // A line is skipped only when the marker appears after position 0; lines without
                // it (index -1) or starting with it are processed.
                if ((line.indexOf("------- beginning")) <= 0) {
                    // For "-v time" lines such as "MM-DD hh:mm:ss.mmm E/AndroidRuntime( 123):
                    // text", the prefix up to "):" is cut off, leaving " text".
                    if (line.indexOf("):") > 0) {
                        int rightIndex = line.indexOf(")");
                        String timePart = line.substring(0, rightIndex);
                        // The error time comes from the first such line: the current year, a dash,
                        // and the line up to its first dot, which is the timestamp without
                        // milliseconds. A prefix without '.' makes substring throw, which ends
                        // parsing and returns "".
                        if (errTime == null) {
                            int spliteIndex = timePart.indexOf(".");
                            errTime = time.year + "-" + line.substring(0, spliteIndex);
                        }
                        // Adding 2 skips the ")" and the ":" after it.
                        rightIndex += 2;
                        line = line.substring(rightIndex);
                    }
                    if (line.indexOf("thread attach failed") < 0) {
                        errLog = errLog + line + "\n";
                    }
                    // The match is case-insensitive, so "Exception" and "RuntimeException" both
                    // count.
                    if (!hasException
                            && line.toLowerCase().indexOf("exception") >= 0) {
                        hasException = true;
                    }
                    if (!hasPackageName)
                        if (line.indexOf(packageName) >= 0) {
                            hasPackageName = true;
                        }
                }
                line = reader.readLine();
            }
            if (errLog.length() > 0 && hasException && hasPackageName) {
                PackageManager pm = context.getPackageManager();
                String version;
                try {
                    PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(),
                            PackageManager.GET_CONFIGURATIONS);
                    version = pinfo.versionName;
                    // The report fields are joined with ";": a fixed "5", the error time,
                    // versionName, the device model, "Android " plus the release, then the log in
                    // braces. If the package lookup fails, result stays "".
                    result = "5;" + errTime + ";" + version + ";" + Build.MODEL
                            + ";" + "Android " + Build.VERSION.RELEASE + ";{"
                            + errLog + "}";
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }

            }
            // Clearing after reading keeps the next call from reporting the same entries. waitFor
            // lets the clear finish before the process is destroyed.
            Process clearProcess = Runtime.getRuntime().exec("logcat -c");
            try {
                clearProcess.waitFor();
            } finally {
                destroyProcess(clearProcess);
            }
        } catch (Exception e) {
        } finally {
            destroyProcess(process);
        }
        return result;
    }

    public static String encryptString(String string, String key) {
        // Null or empty input gives null. Otherwise the string's default-charset bytes go through
        // PEncryption.os_decrypt with key and come back hex encoded; any exception is logged and
        // gives null.
        if (!TextUtils.isEmpty(string)) {
            try {
                byte[] bytes = string.getBytes();
                byte[] encrypt = PEncryption.os_decrypt(bytes, bytes.length, key);
                string = HexConverter.BinaryToHexString(encrypt);
                return string;
            } catch (Exception e) {
                LogUtils.oe("encryptString", e);
            }
        }
        return null;
    }

    public static String decryptString(String string, String key) {
        // Takes the hex format that encryptString produces, converts it to bytes, runs os_decrypt
        // with the key and builds a default-charset String. Invalid hex or a failing call is
        // logged and gives null.
        if (!TextUtils.isEmpty(string)) {
            try {
                byte[] bytes = HexConverter.HexStringToBinary(string);
                byte[] decrypt = PEncryption.os_decrypt(bytes, bytes.length, key);
                string = new String(decrypt);
                return string;
            } catch (Exception e) {
                LogUtils.oe("decryptString", e);
            }
        }
        return null;
    }


    /**
     * Tries the sources in order and stops at the first non-empty one: the fixed value when key is
     * non-empty, then the "app" file, then the "analyticsData" file, the last two decrypted with
     * key. The fixed value is non-empty, so the stored ones are read only when key is null or
     * empty. The result is null or empty when no source gives a value.
     */
    public static String getTenantIdentifier(Context context, String key) {
        String tenantIdentifier = null;
        if (!TextUtils.isEmpty(key)) {
            tenantIdentifier = getSingleStaticTenantIdentifier(context, key);
        }
        if (TextUtils.isEmpty(tenantIdentifier)) {
            tenantIdentifier = getPublicTenantIdentifier(context, key);
            if (TextUtils.isEmpty(tenantIdentifier)) {
                tenantIdentifier = getPrivateTenantIdentifier(context, key);
            }
        }
        if (TextUtils.isEmpty(tenantIdentifier)) {
            LogUtils.o("No TenantIdentifier Found!!! Empty string will be regarded as tenantId.");
        } else {
            LogUtils.o("TenantIdentifier is " + tenantIdentifier);
        }
        return tenantIdentifier;
    }

    private static String getSingleStaticTenantIdentifier(Context context, String key) {
        return "ydyy";
    }

    private static String getPublicTenantIdentifier(Context context, String key) {
        // Reads "tenantAccount" from the "app" file; the "" default makes decryptString return
        // null.
        SharedPreferences preferences = context
                .getSharedPreferences("app", 0);
        String tenantAccount = preferences.getString("tenantAccount", "");
        tenantAccount = decryptString(tenantAccount, key);
        return tenantAccount;
    }

    private static String getPrivateTenantIdentifier(Context context, String key) {
        // Same lookup in the "analyticsData" file, which is the one setPrivateTenantIdentifier
        // writes.
        SharedPreferences preferences = context
                .getSharedPreferences("analyticsData", 0);
        String tenantAccount = preferences.getString("tenantAccount", "");
        tenantAccount = decryptString(tenantAccount, key);
        return tenantAccount;
    }

    public static void setPrivateTenantIdentifier(Context context, String tenantAccount, String key) {
        // Stores the hex from encryptString. For an empty tenantAccount that is null, and
        // putString with null removes the key.
        SharedPreferences preferences = context
                .getSharedPreferences("analyticsData", 0);
        tenantAccount = encryptString(tenantAccount, key);
        Editor editor = preferences.edit();
        editor.putString("tenantAccount", tenantAccount);
        editor.commit();
    }

    private static SharedPreferences getAnalyticsSharePreferences(Context context, String appId, String tenantId) {
        // The file name is "analyticsData" + appId + tenantId, with null parts as ""; appId "a1"
        // and tenantId "t9" give "analyticsDataa1t9". With both null it is the plain
        // "analyticsData" file, also used for crash deduplication and the private tenant id. The
        // parts aren't delimited, so "a1" + "t9" and "a" + "1t9" share a file.
        return context.getSharedPreferences("analyticsData" + (appId == null ? "" : appId) + (tenantId == null ? "" : tenantId), 0);
    }

    public static void recordEventData(Context context, EventBase childEvent) {
        // Appends one event to the pending report under "eventData" in the event's app-and-tenant
        // file, and drops any event without an appId. The first event seeds the report from its
        // own base JSON; later events parse the stored JSON, add themselves and write the whole
        // report back. On any exception the stored data stays as it was.
        LogUtils.e("analysisdebug", "recordEventData: " + childEvent.eventTypeName);
        String appId = childEvent.getAppId();
        String tenantId = childEvent.getTenantId();
        if (appId == null) {
            LogUtils.o("recordEvent no appId");
            return;
        }
        SharedPreferences sp = getAnalyticsSharePreferences(context, appId, tenantId);
        String oldData = sp.getString("eventData", "");
        EventAppReport app = new EventAppReport();
        try {
            JSONObject jsonObject = null;
            if (!TextUtils.isEmpty(oldData)) {
                jsonObject = new JSONObject(oldData);
                LogUtils.e("analysisdebug", "oldData isn't null");
            } else {
                jsonObject = childEvent.getBaseJsonObject();
                LogUtils.e("analysisdebug", "oldData is null");
            }
            app.initWithJSONObject(jsonObject);
            LogUtils.e("analysisdebug", "start=======" + app.toJSONObject().toString());
            app.addEvent(childEvent);
            String eventStr = app.toJSONObject().toString();
            LogUtils.e("analysisdebug", "end=======" + eventStr);
            Editor editor = sp.edit();
            editor.putString("eventData", eventStr);
            editor.commit();
        } catch (Exception e) {
            LogUtils.oe("recordEventData", e);
            e.printStackTrace();
        }
    }

    private static EventBase generateBaseEvent(Context context, ACAnalyticsConfigVO configVO) {
        // Fills the fields every event shares. The soft token uses configVO.m_appkey as its app-id
        // input and is cached in the "app" file, so the first call on a device fixes it. A missing
        // user id becomes "", and the trigger time is the creation time in milliseconds.
        String appId = configVO.m_appId;
        String tenantId = configVO.m_tenantId;
        String softToken = AnalyticsUtility.getSoftToken(context, configVO.m_appkey, "app");
        String appVersion = configVO.m_ver;
        String channelCode = configVO.m_channelCode;
        String userId = AnalyticsUtility.getCurrentUserId(context);
        if (TextUtils.isEmpty(userId)) {
            userId = "";
        }
        String appPlatform = DeviceUtils.getAppPlatform();
        EventBase baseEvent = new EventBase(appId, tenantId, softToken, appVersion, channelCode, appPlatform);
        baseEvent.setUserId(userId);
        baseEvent.setTriggerTime(System.currentTimeMillis());
        return baseEvent;
    }

    public static EventStartup generateStartupEvent(Context context, ACAnalyticsConfigVO configVO) {
        // Adds device and environment details read at call time. setBrand receives the
        // manufacturer name, not Build.BRAND, and getMobileOperatorName needs a telephony service.
        long currentTime = System.currentTimeMillis();
        String osType = DeviceUtils.getOsType();
        EventStartup baseEvent = new EventStartup(generateBaseEvent(context, configVO));
        baseEvent.setCreatedAtMs(currentTime);
        baseEvent.setDeviceStyle(DeviceUtils.getDeviceStyle(context));
        baseEvent.setNetwork(AnalyticsUtility.getNetName(context));
        baseEvent.setOsType(osType);
        baseEvent.setBrand(AnalyticsUtility.getManufacturerName());
        baseEvent.setScreenSize(AnalyticsUtility.getDeviceResolution(context));
        baseEvent.setCarrier(AnalyticsUtility.getMobileOperatorName(context));
        return baseEvent;
    }

    public static EventError generateErrorEvent(Context context, ACAnalyticsConfigVO configVO) {
        // Returns null when there is no unreported crash file. collectCrashErrorLog marks the path
        // as reported, so a second call for the same crash returns null. The brief is fixed text,
        // and the detail is the file's full content.
        long currentTime = System.currentTimeMillis();
        String crashStr = AnalyticsUtility.collectCrashErrorLog(context);
        EventError baseEvent = null;
        if (!TextUtils.isEmpty(crashStr)) {
            baseEvent = new EventError(generateBaseEvent(context, configVO));
            baseEvent.setCreatedAtMs(currentTime);
            baseEvent.setOsType(DeviceUtils.getOsType());
            baseEvent.setDeviceStyle(DeviceUtils.getDeviceStyle(context));
            baseEvent.setErrorBrief("ErrorBrief");
            baseEvent.setErrorDetail(crashStr);
        }
        return baseEvent;
    }

    public static EventUsage generateUsageEvent(Context context, ACAnalyticsConfigVO configVO) {
        // Copies the stored duration and traffic counters without resetting them.
        long singleUseDurationSecs = AnalyticsUtility.getSingleUseDurationSecs(context, configVO);
        long[] singleUseTrafficBytes = AnalyticsUtility.getSingleUseTrafficBytes(context, configVO);
        long singleUploadTraffic = singleUseTrafficBytes[0];
        long singleDownloadTraffic = singleUseTrafficBytes[1];
        EventUsage baseEvent = new EventUsage(generateBaseEvent(context, configVO));
        baseEvent.setSingleUseDurationSecs(singleUseDurationSecs);
        baseEvent.setSingleDownloadTraffic(singleDownloadTraffic);
        baseEvent.setSingleUploadTraffic(singleUploadTraffic);
        return baseEvent;
    }

    public static EventCustom generateCustomEvent(Context context, ACAnalyticsConfigVO configVO, long baseId, String eventId, String eventType, Map<String, String> map) {
        // baseId is stored as the event duration. Page id, session id and previous ref come from
        // RefDigManager when non-empty, and map entries "pageId" and "sessionId" then override
        // them. "eventSource" is parsed as an int and ignored if it isn't numeric. "resourceId"
        // and "resourceName" are copied even when absent, as null. The trigger time from
        // generateBaseEvent is replaced by the time taken on entry.
        long currentTime = System.currentTimeMillis();
        EventCustom baseEvent = new EventCustom(generateBaseEvent(context, configVO));
        baseEvent.setTriggerTime(currentTime);
        baseEvent.setEventId(eventId);
        if (eventType == null) {
            eventType = "";
        }
        baseEvent.setEventType(eventType);
        baseEvent.setCreatedAtMs(currentTime);
        baseEvent.setEventDurationSecs(baseId);
        baseEvent.setParamKeyValueMap(map);
        String currentPageId = RefDigManager.getInstance().getCurrentPageId();
        if (!TextUtils.isEmpty(currentPageId)) {
            baseEvent.setPageId(currentPageId);
        }
        String currentSessionId = RefDigManager.getInstance().getCurrentSessionId();
        if (!TextUtils.isEmpty(currentSessionId)) {
            baseEvent.setSessionId(currentSessionId);
        }
        String preRefJson = RefDigManager.getInstance().getPreviousRefJson();
        if (!TextUtils.isEmpty(preRefJson)) {
            baseEvent.setRef(preRefJson);
        }
        if (map != null) {
            baseEvent.setResouceId(map.get("resourceId"));
            baseEvent.setResouceName(map.get("resourceName"));
            if (map.containsKey("eventSource")) {
                try {
                    baseEvent.setEventSource(Integer.parseInt(map.get("eventSource")));
                } catch (Exception e) {

                }
            }
            if (map.get("pageId") != null) {
                baseEvent.setPageId(map.get("pageId"));
            }
            if (map.get("sessionId") != null) {
                baseEvent.setSessionId(map.get("sessionId"));
            }
        }
        return baseEvent;
    }

    public static EventPage generatePageEvent(Context context, ACAnalyticsConfigVO configVO, String pageId, int pageIndex, String nextPageId, long visitTime) {
        // Adds only page fields: pageIndex becomes the visit index and visitTime goes to
        // setStayDurationSecs.
        EventPage baseEvent = new EventPage(generateBaseEvent(context, configVO));
        baseEvent.setPageId(pageId);
        baseEvent.setNextPage(nextPageId);
        baseEvent.setVisitIndex(pageIndex);
        baseEvent.setStayDurationSecs(visitTime);
        return baseEvent;
    }

    public static String collectReportData(Context context, ACAnalyticsConfigVO configVO) {
        // Moves pending events into the "tmpData" batch and returns that batch as JSON text. When
        // both exist, the stored batch takes the new report in as a child; when only new events
        // exist they become the batch; with no new events, the existing batch, or "", is returned
        // unchanged. Repeated calls without clearTmpReportData make the batch grow rather than
        // lose events.
        String appId = configVO.m_appId;
        String tenantId = configVO.m_tenantId;
        if (appId == null) {
            LogUtils.o("collectReportData no appId");
            return null;
        }
        SharedPreferences preferences = getAnalyticsSharePreferences(context, appId, tenantId);
        String string = preferences.getString("eventData", "");
        String tmpString = preferences.getString("tmpData", "");
        if (!TextUtils.isEmpty(string)) {
            try {
                JSONObject json = new JSONObject(string);
                JSONObject tmpStringJson = null;
                try {
                    // Empty or invalid tmpData fails to parse and is treated as absent, so the new
                    // events replace it.
                    tmpStringJson = new JSONObject(tmpString);
                } catch (Exception e) {

                }
                if (tmpStringJson != null) {
                    EventAppReport appReport = new EventAppReport();
                    appReport.initWithJSONObject(tmpStringJson);
                    EventAppReport childAppReport = new EventAppReport();
                    childAppReport.initWithJSONObject(json);
                    appReport.addEvent(childAppReport);
                    string = appReport.toJSONObject().toString();
                }
                tmpString = string;

                // tmpData is committed before eventData is removed, so an interruption between the
                // two leaves the events in both places rather than in neither.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("tmpData", string);
                editor.commit();
                editor.remove("eventData");
                editor.commit();
            } catch (JSONException e) {
                // eventData that can't be parsed is discarded, and the previous tmpData is
                // returned.
                e.printStackTrace();
                preferences.edit().remove("eventData").commit();
            } catch (Exception e) {
                e.printStackTrace();
                preferences.edit().remove("eventData").commit();
            }
        }
        return tmpString;
    }

    public static void clearTmpReportData(Context context, ACAnalyticsConfigVO configVO) {
        // Removes the batch, so the next collectReportData starts only from events recorded after
        // it. Events recorded since the last collect stay in "eventData".
        String appId = configVO.m_appId;
        String tenantId = configVO.m_tenantId;
        if (appId == null) {
            LogUtils.o("collectReportData no appId");
            return;
        }
        SharedPreferences preferences = getAnalyticsSharePreferences(context, appId, tenantId);
        preferences.edit().remove("tmpData").commit();
    }

    public Map<String, String> jsonToMap(String content) {
        // This is an instance method, unlike the rest. It flattens top-level keys to strings with
        // optString, so nested objects and arrays become their JSON text. Returns null for empty
        // or invalid input.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(content);
            Iterator<String> keyIter = jsonObject.keys();
            String key;
            String value;
            Map<String, String> valueMap = new HashMap<String, String>();
            while (keyIter.hasNext()) {
                key = keyIter.next();
                value = jsonObject.optString(key);
                valueMap.put(key, value);
            }
            return valueMap;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
