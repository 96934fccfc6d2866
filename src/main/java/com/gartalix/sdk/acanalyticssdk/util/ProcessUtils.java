/*
 * Finds the current process name by matching its pid against the system's list of running app
 * processes. It then decides whether this is the main process by comparing that name with the
 * package name.
 */
package com.gartalix.sdk.acanalyticssdk.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

public final class ProcessUtils {
    private ProcessUtils() {
    }

    public static String getCurrentProcessName(Application context) {
        if (context == null) return null;
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service, a null list or no pid match all return null instead of throwing.
        if (manager == null) {
            return null;
        }
        java.util.List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo != null && processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return null;
    }

    public static boolean isMainProcess(Application context) {
        if (context == null) return false;
        String processName = getCurrentProcessName(context);
        // The names must match exactly, so a name with any suffix, or a null name, yields false.
        return processName != null && context.getPackageName().equals(processName);
    }
}
