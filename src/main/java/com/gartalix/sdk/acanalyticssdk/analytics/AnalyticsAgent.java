package com.gartalix.sdk.acanalyticssdk.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;
import android.text.TextUtils;

import com.gartalix.sdk.acanalyticssdk.api.ACAnalyticsConfigVO;
import com.gartalix.sdk.acanalyticssdk.api.ACAnalyticsOptions;
import com.gartalix.sdk.acanalyticssdk.event.EventBase;
import com.gartalix.sdk.acanalyticssdk.event.EventCustom;
import com.gartalix.sdk.acanalyticssdk.event.EventError;
import com.gartalix.sdk.acanalyticssdk.ref.RefDigManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 统计SDK核心类
 * One instance per appId, reached through {@link #getInstance(String)}. Events are stored on the
 * device by {@link AnalyticsUtility#recordEventData} and sent in batches: an upload collects the
 * stored data, POSTs it as JSON to the report host on a background thread, and clears it only
 * after a 2xx answer. A failed batch stays in tmpData and is merged into the next upload.
 */
public class AnalyticsAgent {

    private static final String TAG = "AnalyticsAgent";

    private static final Map<String, AnalyticsAgent> sInstances = new HashMap<String, AnalyticsAgent>();

    /**
     * recordEventData and collectReportData are read-modify-write on the same SharedPreferences
     * entries; every access to stored event and usage data goes through this lock so events
     * recorded on the caller's thread are neither lost nor sent twice by an upload running at the
     * same time.
     */
    private static final Object DATA_LOCK = new Object();

    // 事件上报延迟: events arriving within this window go out in one request
    private static final long EVENT_UPLOAD_DELAY_MS = 5000L;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;
    // 请求头: the verify code is "md5=<hex>;ts=<ts>" from AnalyticsUtility.getAppVerifyCode
    private static final String HEADER_APP_VERIFY = "X-App-Verify";
    private static final String HEADER_APP_ID = "X-App-Id";

    private final String mAppId;
    private volatile Context mContext;
    private volatile ACAnalyticsConfigVO mConfig;
    private volatile String mHost;
    private volatile ACAnalyticsOptions mOptions;

    // 上报线程: one thread, so uploads never overlap
    private final ScheduledExecutorService mExecutor;
    private final AtomicBoolean mUploadPending = new AtomicBoolean(false);

    // beginEvent 记录, keyed by eventId and label
    private final Map<String, BeginRecord> mBeginEvents = new ConcurrentHashMap<String, BeginRecord>();

    // 使用时长与流量统计; guarded by mUsageLock
    private final Object mUsageLock = new Object();
    private boolean mUsageStarted = false;
    // Start of the current foreground span, 0 while the app is in the background
    private long mUseStartMs = 0L;
    private long mTrafficBaseTx = -1L;
    private long mTrafficBaseRx = -1L;
    private int mStartedActivities = 0;

    private boolean mLifecycleRegistered = false;
    private final Application.ActivityLifecycleCallbacks mActivityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            boolean toForeground;
            synchronized (mUsageLock) {
                toForeground = mStartedActivities == 0;
                mStartedActivities++;
            }
            if (toForeground) {
                onAppForeground();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            boolean toBackground = false;
            synchronized (mUsageLock) {
                // A stop whose start was missed (listener registered late) is ignored.
                if (mStartedActivities > 0) {
                    mStartedActivities--;
                    toBackground = mStartedActivities == 0;
                }
            }
            if (toBackground) {
                onAppBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private AnalyticsAgent(String appId) {
        mAppId = appId;
        mExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ACAnalytics-" + mAppId);
                // Never keeps the process (or a test JVM) alive on its own.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * 获取 appId 对应的实例; a null appId shares the instance of "".
     */
    public static AnalyticsAgent getInstance(String appId) {
        String key = appId == null ? "" : appId;
        synchronized (sInstances) {
            AnalyticsAgent agent = sInstances.get(key);
            if (agent == null) {
                agent = new AnalyticsAgent(appId);
                sInstances.put(key, agent);
            }
            return agent;
        }
    }

    /**
     * 初始化: keeps the config and application context, records the usage of the previous run
     * (once per process), the startup event and a new crash log if there is one, then schedules
     * an upload.
     */
    public void init(ACAnalyticsConfigVO config, Context context) {
        if (config == null || context == null) {
            LogUtils.e(TAG, "init: config or context is null");
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mConfig = config;
        mContext = appContext;
        LogUtils.d(TAG, "init: " + config.toString());

        boolean firstInit;
        synchronized (mUsageLock) {
            firstInit = !mUsageStarted;
            if (firstInit) {
                mUsageStarted = true;
                mUseStartMs = System.currentTimeMillis();
                mTrafficBaseTx = readUidTxBytes();
                mTrafficBaseRx = readUidRxBytes();
            }
        }

        try {
            if (firstInit) {
                recordPreviousUsage(appContext, config);
            }
            recordEvent(appContext, AnalyticsUtility.generateStartupEvent(appContext, config));
            // Null when there is no crash log that has not been reported yet.
            EventError errorEvent = AnalyticsUtility.generateErrorEvent(appContext, config);
            if (errorEvent != null) {
                recordEvent(appContext, errorEvent);
            }
        } catch (Exception e) {
            LogUtils.oe("AnalyticsAgent init", e);
        }
        scheduleUpload(0L);
    }

    /**
     * 设置上报域名; also saved with AnalyticsUtility.setHost so it is known to the next run. A null
     * or empty host keeps the config's host, then the last saved one.
     */
    public void setHost(String host) {
        mHost = host;
        Context context = mContext;
        if (context != null && !TextUtils.isEmpty(host)) {
            AnalyticsUtility.setHost(context, host);
        }
    }

    /**
     * 上报widget启动: records one more startup event and uploads.
     */
    public void widgetStartup() {
        Context context = mContext;
        ACAnalyticsConfigVO config = mConfig;
        if (context == null || config == null) {
            LogUtils.w(TAG, "widgetStartup: call init first");
            return;
        }
        try {
            recordEvent(context, AnalyticsUtility.generateStartupEvent(context, config));
        } catch (Exception e) {
            LogUtils.oe("AnalyticsAgent widgetStartup", e);
        }
        scheduleUpload(0L);
    }

    /**
     * 注册 Activity 生命周期监听 (once per agent). Use time is then counted only while an activity
     * is started, is saved each time the app goes to the background, and the stored events are
     * uploaded at that moment.
     */
    public void registerActivityActionListener(Context context) {
        if (context == null) {
            LogUtils.w(TAG, "registerActivityActionListener: context is null");
            return;
        }
        Context appContext = context.getApplicationContext();
        Application application = null;
        if (appContext instanceof Application) {
            application = (Application) appContext;
        } else if (context instanceof Application) {
            application = (Application) context;
        }
        if (application == null) {
            LogUtils.w(TAG, "registerActivityActionListener: no Application found");
            return;
        }
        synchronized (this) {
            if (mLifecycleRegistered) {
                return;
            }
            mLifecycleRegistered = true;
        }
        application.registerActivityLifecycleCallbacks(mActivityCallbacks);
    }

    /**
     * 设置埋点参数; null restores the defaults (automatic upload on).
     */
    public void setAnalyticsOptions(ACAnalyticsOptions options) {
        mOptions = options;
        if (options != null) {
            LogUtils.setDebugMode(options.isDebugMode());
        }
        scheduleUpload(0L);
    }

    /**
     * 程序退出: saves the use time and traffic of this run, reported as a usage event by the next
     * run's init.
     */
    public void onKillProcess() {
        persistUsage();
    }

    /**
     * 记录一次事件: builds the custom event (label becomes its eventType), feeds RefDigManager's page
     * path, stores the event, and schedules an upload.
     */
    public void setEvent(String eventId, String label, Map<String, String> attrs) {
        recordCustomEvent(eventId, label, attrs, 0L);
    }

    /**
     * 标记一次事件的开始; a second begin with the same eventId and label restarts the timing.
     */
    public void beginEvent(String eventId, String label, Map<String, String> attrs) {
        if (TextUtils.isEmpty(eventId)) {
            LogUtils.w(TAG, "beginEvent: eventId is empty");
            return;
        }
        Map<String, String> attrsCopy = attrs == null ? null : new HashMap<String, String>(attrs);
        mBeginEvents.put(beginKey(eventId, label), new BeginRecord(System.currentTimeMillis(), attrsCopy));
    }

    /**
     * 标记一次事件的结束: records the event with the attributes given to beginEvent and its duration
     * in seconds. Without a matching beginEvent nothing is recorded.
     */
    public void endEvent(String eventId, String label) {
        if (TextUtils.isEmpty(eventId)) {
            LogUtils.w(TAG, "endEvent: eventId is empty");
            return;
        }
        BeginRecord record = mBeginEvents.remove(beginKey(eventId, label));
        if (record == null) {
            LogUtils.w(TAG, "endEvent: no beginEvent for " + eventId + " / " + label);
            return;
        }
        long durationSecs = (System.currentTimeMillis() - record.beginAtMs) / 1000;
        recordCustomEvent(eventId, label, record.attrs, durationSecs < 0 ? 0L : durationSecs);
    }

    private void recordCustomEvent(String eventId, String label, Map<String, String> attrs, long durationSecs) {
        Context context = mContext;
        ACAnalyticsConfigVO config = mConfig;
        if (context == null || config == null) {
            LogUtils.w(TAG, "setEvent: call init first");
            return;
        }
        if (TextUtils.isEmpty(eventId)) {
            // A stored event without eventId could not be read back from the report data.
            LogUtils.w(TAG, "setEvent: eventId is empty");
            return;
        }
        try {
            EventCustom event = AnalyticsUtility.generateCustomEvent(context, config, durationSecs, eventId, label, attrs);
            // The page path behind RefDigManager.getRefPath grows only through this call.
            RefDigManager.getInstance().recordDig(event);
            recordEvent(context, event);
        } catch (Exception e) {
            LogUtils.oe("AnalyticsAgent setEvent", e);
            return;
        }
        scheduleUpload(EVENT_UPLOAD_DELAY_MS);
    }

    private static void recordEvent(Context context, EventBase event) {
        synchronized (DATA_LOCK) {
            AnalyticsUtility.recordEventData(context, event);
        }
    }

    /**
     * Reports what the previous run saved (onKillProcess or going to the background) as a usage
     * event, then resets the saved values.
     */
    private static void recordPreviousUsage(Context context, ACAnalyticsConfigVO config) {
        synchronized (DATA_LOCK) {
            long durationSecs = AnalyticsUtility.getSingleUseDurationSecs(context, config);
            long[] traffic = AnalyticsUtility.getSingleUseTrafficBytes(context, config);
            if (durationSecs <= 0 && traffic[0] <= 0 && traffic[1] <= 0) {
                return;
            }
            AnalyticsUtility.recordEventData(context, AnalyticsUtility.generateUsageEvent(context, config));
            AnalyticsUtility.setSingleUseDurationSecs(context, config, 0L);
            AnalyticsUtility.setSingleUseTrafficBytes(context, 0L, 0L, config);
        }
    }

    private void onAppForeground() {
        synchronized (mUsageLock) {
            if (mUseStartMs <= 0) {
                mUseStartMs = System.currentTimeMillis();
            }
        }
    }

    private void onAppBackground() {
        persistUsage();
        synchronized (mUsageLock) {
            mUseStartMs = 0L;
        }
        scheduleUpload(0L);
    }

    /**
     * Adds the use time and traffic since the last save to the stored totals. Whole seconds only
     * are moved; the remainder stays in the running span.
     */
    private void persistUsage() {
        Context context = mContext;
        ACAnalyticsConfigVO config = mConfig;
        if (context == null || config == null) {
            return;
        }
        long addSecs = 0L;
        long addTx = 0L;
        long addRx = 0L;
        synchronized (mUsageLock) {
            long now = System.currentTimeMillis();
            if (mUseStartMs > 0 && now > mUseStartMs) {
                addSecs = (now - mUseStartMs) / 1000;
                mUseStartMs += addSecs * 1000;
            }
            long tx = readUidTxBytes();
            if (tx >= 0 && mTrafficBaseTx >= 0 && tx >= mTrafficBaseTx) {
                addTx = tx - mTrafficBaseTx;
            }
            mTrafficBaseTx = tx;
            long rx = readUidRxBytes();
            if (rx >= 0 && mTrafficBaseRx >= 0 && rx >= mTrafficBaseRx) {
                addRx = rx - mTrafficBaseRx;
            }
            mTrafficBaseRx = rx;
        }
        try {
            synchronized (DATA_LOCK) {
                long durationSecs = AnalyticsUtility.getSingleUseDurationSecs(context, config);
                AnalyticsUtility.setSingleUseDurationSecs(context, config, durationSecs + addSecs);
                long[] traffic = AnalyticsUtility.getSingleUseTrafficBytes(context, config);
                AnalyticsUtility.setSingleUseTrafficBytes(context, traffic[0] + addTx, traffic[1] + addRx, config);
            }
        } catch (Exception e) {
            LogUtils.oe("AnalyticsAgent persistUsage", e);
        }
    }

    // TrafficStats gives UNSUPPORTED (-1) where per-uid counters are missing.
    private static long readUidTxBytes() {
        try {
            return TrafficStats.getUidTxBytes(android.os.Process.myUid());
        } catch (Throwable t) {
            return -1L;
        }
    }

    private static long readUidRxBytes() {
        try {
            return TrafficStats.getUidRxBytes(android.os.Process.myUid());
        } catch (Throwable t) {
            return -1L;
        }
    }

    private boolean isAutoReport() {
        ACAnalyticsOptions options = mOptions;
        return options == null || options.isAutoReport();
    }

    /**
     * Schedules one upload on the report thread. While one is waiting, further calls add nothing:
     * the waiting upload collects every event stored up to the moment it runs.
     */
    private void scheduleUpload(long delayMs) {
        if (mContext == null || mConfig == null || !isAutoReport()) {
            return;
        }
        if (!mUploadPending.compareAndSet(false, true)) {
            return;
        }
        try {
            mExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    mUploadPending.set(false);
                    try {
                        uploadReportData();
                    } catch (Throwable t) {
                        LogUtils.e(TAG, "upload failed: " + t);
                    }
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            mUploadPending.set(false);
            LogUtils.oe("AnalyticsAgent scheduleUpload", e);
        }
    }

    private void uploadReportData() {
        Context context = mContext;
        ACAnalyticsConfigVO config = mConfig;
        if (context == null || config == null) {
            return;
        }
        String host = getReportHost(context, config);
        if (TextUtils.isEmpty(host)) {
            // Events stay stored until a host is known.
            LogUtils.w(TAG, "upload skipped: no report host");
            return;
        }
        String reportData;
        synchronized (DATA_LOCK) {
            reportData = AnalyticsUtility.collectReportData(context, config);
        }
        if (TextUtils.isEmpty(reportData)) {
            LogUtils.d(TAG, "upload skipped: nothing to report");
            return;
        }
        if (postReportData(host, config, reportData)) {
            synchronized (DATA_LOCK) {
                AnalyticsUtility.clearTmpReportData(context, config);
                AnalyticsUtility.setReportTime(context, config);
            }
        }
    }

    /**
     * Order: the host given to setHost, the config's report host, the host saved by an earlier
     * run.
     */
    private String getReportHost(Context context, ACAnalyticsConfigVO config) {
        String host = mHost;
        if (TextUtils.isEmpty(host)) {
            host = config.getReportHost();
        }
        if (TextUtils.isEmpty(host)) {
            host = AnalyticsUtility.getHost(context);
        }
        return host;
    }

    /**
     * The report host is used as the full address; one without a scheme gets "http://", e.g.
     * "127.0.0.1:8080/report" becomes "http://127.0.0.1:8080/report".
     */
    private static String buildReportUrl(String host) {
        String url = host.trim();
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * POSTs the report JSON; true only for a 2xx answer.
     */
    private boolean postReportData(String host, ACAnalyticsConfigVO config, String reportData) {
        HttpURLConnection connection = null;
        try {
            String reportUrl = buildReportUrl(host);
            byte[] body = reportData.getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(reportUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty(HEADER_APP_VERIFY,
                    AnalyticsUtility.getAppVerifyCode(config, String.valueOf(System.currentTimeMillis())));
            if (config.m_appId != null) {
                connection.setRequestProperty(HEADER_APP_ID, config.m_appId);
            }
            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(body);
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            int responseCode = connection.getResponseCode();
            String response = "";
            InputStream inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (inputStream != null) {
                try {
                    response = InputStreamUtils.InputStreamTOString(inputStream, "UTF-8");
                } finally {
                    inputStream.close();
                }
            }
            boolean success = responseCode >= 200 && responseCode < 300;
            LogUtils.d(TAG, "upload " + reportUrl + " -> " + responseCode + " " + response);
            return success;
        } catch (Exception e) {
            LogUtils.oe("AnalyticsAgent postReportData", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String beginKey(String eventId, String label) {
        return eventId + "\u0000" + (label == null ? "" : label);
    }

    private static final class BeginRecord {
        final long beginAtMs;
        final Map<String, String> attrs;

        BeginRecord(long beginAtMs, Map<String, String> attrs) {
            this.beginAtMs = beginAtMs;
            this.attrs = attrs;
        }
    }
}
