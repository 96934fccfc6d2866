/*
 * Gates Android logcat output behind one static debug flag, which setDebugMode sets directly and
 * initDebugMode sets from the application's flags. Every level method and logDebug reads that
 * flag. The o and oe helpers build on i with a fixed tag, so they also print nothing unless the
 * flag is on. The class also has helpers that dump logcat to a file on external storage, format
 * the current local time, and report the caller's file and line.
 */
package com.gartalix.sdk.acanalyticssdk.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Log工具类
 * 1. 日志级别分类和定位
 * 2. 是否开启日志功能
 * 3. 日志的输出
 */

public class LogUtils {

    private final static String TAG = "uexDataAnalysis";
    private static volatile boolean isLogOutput = true;
    // 判断是否是调试模式下的标志
    private static volatile boolean sDebugMode = false;

    /**
     * Overrides whatever initDebugMode set; the last call of either method wins.
     */
    public static void setDebugMode(boolean isDebugMode) {
        LogUtils.sDebugMode = isDebugMode;
    }

    /**
     * A null context turns debug output off rather than throwing.
     */
    public static void initDebugMode(Context context) {
        if (context == null) {
            sDebugMode = false;
            return;
        }

        Context appContext = context.getApplicationContext();
        // Prefers the application context and falls back to the given one when
        // getApplicationContext returns null.
        sDebugMode = isAppDebuggable(appContext != null ? appContext : context);
    }

    public static boolean isDebugMode() {
        return sDebugMode;
    }

    /**
     * The parameter shadows the class TAG, so the caller's tag is used; the same holds for w, e, v
     * and d.
     */
    public static void i(String TAG, String info) {
        if (sDebugMode) {
            Log.i(TAG, info);
        }
    }

    public static void w(String TAG, String info) {
        if (sDebugMode) {
            Log.w(TAG, info);
        }
    }

    public static void e(String TAG, String info) {
        if (sDebugMode) {
            Log.e(TAG, info);
        }
    }

    public static void v(String TAG, String info) {
        if (sDebugMode) {
            Log.v(TAG, info);
        }
    }

    public static void d(String TAG, String info) {
        if (sDebugMode) {
            Log.d(TAG, info);
        }
    }

    public static void o(String info) {
        i("analysislog", info);
    }

    public static void oe(String info, Exception e) {
        // Reads e's class, so e must be non-null; a null message or cause is printed as "null".
        String errorinfo = info + " Exception: " + e.getClass().getName() + " Details:" + e.getMessage()
                + " CauseBy: " + e.getCause();
        o(errorinfo);
    }


    /**
     * Runs logcat in dump mode (-d), so it exits after writing the current buffer to the file
     * given by -f. Returns logcat's exit code, or 1 if starting or waiting fails.
     */
    public static int outputLogcatInfo(Context context) {
        int ret = 1;
        try {
            String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            String logPath = sdDir + "/AppCanDebug.log";
            List<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");
            commandLine.add("-f");
            commandLine.add(logPath);
            Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
            // Blocks the calling thread until logcat finishes.
            ret = process.waitFor();

        } catch (Exception e) {
            if (LogUtils.isDebugMode()) {
                e.printStackTrace();
            }
        }
        return ret;
    }

	public static String getNowTime(){
		Time t=new Time();
		t.setToNow(); // 取得系统时间。
		int year = t.year;
		// Time.month is zero-based, hence the +1. No field is zero-padded, so a minute of 7 prints
		// as "7", not "07".
		int month = t.month + 1;
		int date = t.monthDay;
		int minute = t.minute;
		int hour = t.hour;
		int sec = t.second;
		return year + "-" + month + "-" + date + " " + hour + ":" + minute  + ":" + sec;
	}

    public static String getCurYearAndMonth(){
		Time t=new Time();
		t.setToNow(); // 取得系统时间。
		int year = t.year;
        int month = t.month + 1;
        // Uses the same unpadded month, so month index 0 gives a suffix of "_1".
        return year + "_" + month;
	}

    /**
     * Print debug log.
     */
    public static void logDebug(boolean print, String logMessage) {
        if (sDebugMode && print) {
            Log.i(TAG, logMessage);
        }
    }

    /**
     * Get Line info of the caller, e.g. "Threads.java: Line 31: ".
     */
    public static String getLineInfo() {
        // Index 0 is this method, where the Throwable is created, so index 1 is the method that
        // called getLineInfo.
        final StackTraceElement ste = new Throwable().getStackTrace()[1];
        return ste.getFileName() + ": Line " + ste.getLineNumber() + ": ";
    }

    private static boolean isAppDebuggable(Context ctx) {
        boolean dbg;
        try {
            ApplicationInfo app_info = ctx.getApplicationInfo();
            // Debug mode is on only when bit value 2 of the application flags is set; a null
            // ApplicationInfo or any throwable gives false.
            if (app_info != null && (app_info.flags & 2) != 0) {
                dbg = true;
            } else {
                dbg = false;
            }
        } catch (Throwable t) {
            dbg = false;
        }
        return dbg;
    }
}
