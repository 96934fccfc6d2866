package com.gartalix.sdk.acanalyticssdk.api;

/**
 * 埋点参数
 * Passed through {@link ACAnalyticsAgent#setAnalyticsOptions(ACAnalyticsOptions)}.
 */
public class ACAnalyticsOptions {

    /** 是否输出调试日志; true turns LogUtils debug output on, false turns it off */
    private boolean debugMode = false;

    /** 是否自动上报; false keeps events stored on the device and skips the upload */
    private boolean autoReport = true;

    public boolean isDebugMode() {
        return debugMode;
    }

    public ACAnalyticsOptions setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }

    public boolean isAutoReport() {
        return autoReport;
    }

    public ACAnalyticsOptions setAutoReport(boolean autoReport) {
        this.autoReport = autoReport;
        return this;
    }
}
