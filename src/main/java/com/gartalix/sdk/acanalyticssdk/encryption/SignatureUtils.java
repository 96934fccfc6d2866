/*
 * Computes MD5 fingerprints of app signing certificates and compares them with a fixed expected
 * value. isSignatureCorrect and getCurrentAppIdentifier both start from getCurrentAppSignMD5,
 * which asks the PackageManager for this app's signatures and hashes the first one; all hashing
 * goes through getMD5Code. getAPKSignaturesMD5 derives the same kind of value for an APK file on
 * disk by driving the framework package parser through reflection. Failures are printed and come
 * back as null rather than being thrown.
 */
package com.gartalix.sdk.acanalyticssdk.encryption;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.DisplayMetrics;
import android.util.Log;

import com.gartalix.sdk.acanalyticssdk.analytics.LogUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureUtils {
    private static final String TAG = "SignatureUtils";
    /**
     * Expected certificate hash as 32 hex digits; it is compared without regard to case.
     */
    private static final String DEFAULT_SIGN_MD5 = "D382D671C6672CBA4B87980992CD9D77";

    /**
     * @param context
     * @return 获取当前应用签名的MD5是否和配置的一致
     */
    public static boolean isSignatureCorrect(Context context)
    {
        String curSign = getCurrentAppSignMD5(context);
        // A null result from the lookup makes equalsIgnoreCase return false, so any lookup failure
        // counts as a mismatch.
        return DEFAULT_SIGN_MD5.equalsIgnoreCase(curSign);
    }

    /**
     * @param apkPath apk文件地址
     * @return 获取apk签名的MD5
     */
    private static String getAPKSignaturesMD5(String apkPath){
        try {
            Object packageParser;
            Object packageInfo;

            Class<?> packageParser_was_removed_after_API_level_21 =
                    Class.forName("android.content.pm.PackageParser");

            // The parser is used entirely through reflection: parsePackage reads the APK,
            // collectCertificates fills the parsed package's mSignatures field, and that field is
            // then read directly; a missing class, method or field lands in the catch and yields
            // null.
            Constructor<?> constructor = packageParser_was_removed_after_API_level_21
                    .getConstructor(new Class[]{String.class});

            packageParser = constructor.newInstance(apkPath);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            displayMetrics.setToDefaults();

            Method method = packageParser_was_removed_after_API_level_21.getDeclaredMethod(
                    "parsePackage", new Class[]{File.class, String.class, DisplayMetrics.class, int.class});

            packageInfo = method.invoke(packageParser, new Object[]{new File(apkPath), apkPath, displayMetrics, PackageManager.GET_SIGNATURES});

            Method method2 = packageParser_was_removed_after_API_level_21.getDeclaredMethod(
                    "collectCertificates", new Class[]{packageInfo.getClass(), int.class});

            method2.invoke(packageParser, new Object[]{packageInfo, PackageManager.GET_SIGNATURES});

            Signature[] infoSignatures = (Signature[]) packageInfo.getClass().getDeclaredField("mSignatures").get(packageInfo);
            // Only the first certificate is hashed, and the result stays lowercase, unlike
            // getCurrentAppSignMD5.
            String md5Code = getMD5Code(infoSignatures[0].toByteArray());
            Log.i(TAG, "apk Signature MD5:" + md5Code);
            return md5Code;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getCurrentAppSignMD5(Context context){
        String md5Code = null;
        try {

            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] s = pi.signatures;
            // Only the first signature counts, and an empty array throws into the catch, giving
            // null; a successful hash is then uppercased, which is the form
            // getCurrentAppIdentifier hashes.
            md5Code = getMD5Code(s[0].toByteArray());
            if (md5Code != null)
                md5Code = md5Code.toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5Code;
    }

    /**
     * @return 当前环境依据包名、签名MD5生成的唯一标识
     */
    public static String getCurrentAppIdentifier(Context context)
    {
        String uniqId;


        String CurrentAppSignMD5 = getCurrentAppSignMD5(context);
        String packageName = context.getPackageName();
        LogUtils.o("Cur Sign MD5:" + CurrentAppSignMD5);
        LogUtils.o("Cur Pkg:" + packageName);

        // The uppercase signature hash and the package name are joined with no separator and
        // hashed again into 32 lowercase hex digits; if the signature lookup failed, string
        // concatenation puts the text null in its place.
        uniqId = getMD5Code((CurrentAppSignMD5 + packageName).getBytes());
        return uniqId;
    }

    private static String getMD5Code(byte[] content) {
        // Null or empty input gives null rather than the hash of zero bytes.
        if (content == null || content.length == 0)
            return null;
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(content);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        byte[] messageDigest = md5.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < messageDigest.length; i++) {
            // Masking with 0xff turns a negative byte such as -1 into 255, and values below 16 get
            // a leading zero so each byte takes two digits, e.g. 10 becomes 0a, for 32 lowercase
            // characters in all.
            int temp = (messageDigest[i] & 0xff);
            if (temp < 0x10) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(temp));
        }
        return hexString.toString();

    }
}
