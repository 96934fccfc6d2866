/*
 * Exposes the SDK as static calls that share one stored AnalyticsAgent. init must run first: it
 * checks its arguments, gets the agent for the config's app id, initialises it with the config and
 * context, and sets the report host. It then passes the Application and config to a factory, if
 * registerManagerFactory was called earlier. Every other method forwards to the stored agent;
 * until init has stored one, they log a warning and return without effect.
 */
package com.gartalix.sdk.acanalyticssdk.api;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.gartalix.sdk.acanalyticssdk.analytics.AnalyticsAgent;

import java.util.Map;

/**
 * ACAnalyticsKit SDK API
 * 所有API均为类的静态方法
 */
public class ACAnalyticsAgent {

    private static final String TAG = "ACAnalyticsAgent";
    /**
     * Set only by init and null until init passes its argument checks; the null checks in every
     * forwarding method rely on that.
     */
    private static AnalyticsAgent mAnalyticsAgent;
    /**
     * Optional and read only during init, so it must be registered beforehand; a factory
     * registered later is not used until init runs again.
     */
    private static IAnalyticsManagerFactory sManagerFactory;

    public static void registerManagerFactory(IAnalyticsManagerFactory factory) {
        sManagerFactory = factory;
    }

    /**
     * ACAnalyticsSDK 初始化
     *
     * @param config             ACAnalyticsSDK 所需配置信息，不可为Null
     * @param applicationContext Application 实例，不可为Null
     */
    public static void init(ACAnalyticsConfigVO config, Context applicationContext) {
        try {
            if (config == null || applicationContext == null) {
                Log.e(TAG, "init: config or applicationContext is null");
                return;
            }
            // The factory call casts to Application, so other contexts such as an Activity are
            // rejected here.
            if (!(applicationContext instanceof Application)) {
                Log.e(TAG, "init: applicationContext is not Application instance");
                return;
            }
            // The field is assigned before init and setHost run, so if either throws, the field
            // keeps this agent and later calls still forward to it.
            mAnalyticsAgent = AnalyticsAgent.getInstance(config.m_appId);
            mAnalyticsAgent.init(config, applicationContext);
            mAnalyticsAgent.setHost(config.getReportHost());
            // 通过工厂统一创建Manager
            if (sManagerFactory != null) {
                // Runs after the agent has its config and host, so managers are created against an
                // initialised agent.
                sManagerFactory.create((Application) applicationContext, config);
            }
        } catch (Exception e) {
            // Exceptions from any step are logged and swallowed, so init never throws to its
            // caller.
            Log.e(TAG, "init exception: " + e.getMessage(), e);
        }
    }

    /**
     * 静态方法，上报widget启动
     */
    public static void widgetStartUp(ACAnalyticsConfigVO config, Context applicationContext) {
        if (mAnalyticsAgent == null) {
            Log.w(TAG, "widgetStartUp: mAnalyticsAgent is null, please call init first");
            return;
        }
        mAnalyticsAgent.widgetStartup();
    }

    /**
     * 注册 Activity Action Listener
     */
    public static void registerActivityActionListener(Context activityContext) {
        if (mAnalyticsAgent == null) {
            Log.w(TAG, "registerActivityActionListener: mAnalyticsAgent is null, please call init first");
            return;
        }
        mAnalyticsAgent.registerActivityActionListener(activityContext);
    }

    /**
     * 设置埋点参数
     */
    public static void setAnalyticsOptions(ACAnalyticsOptions options) {
        if (mAnalyticsAgent == null) {
            Log.w(TAG, "setAnalyticsOptions: mAnalyticsAgent is null, please call init first");
            return;
        }
        mAnalyticsAgent.setAnalyticsOptions(options);
    }

    /**
     * 程序退出
     */
    public static void onKillProcess() {
        if (mAnalyticsAgent == null) {
            Log.w(TAG, "onKillProcess: mAnalyticsAgent is null, please call init first");
            return;
        }
        mAnalyticsAgent.onKillProcess();
    }


    /**
     * 永久存储一次事件的发生
     *
     * @param eventId    事件id
     * @param attributes 可为空，key作为属性标签，value作为属性标签值
     */
    public static void setEvent(String eventId, Map<String, String> attributes) {
        // Delegates with an empty label, so an event set without a label is stored under "" rather
        // than null.
        setEvent(eventId, "", attributes);
    }

    /**
     * 永久存储一次事件的发生
     *
     * @param eventId    事件id
     * @param label      同一个事件id可以对应多个label，用于区分同一个事件不同的标签
     * @param attributes 可为空，key作为属性标签，value作为属性标签值
     */
    public static void setEvent(String eventId, String label, Map<String, String> attributes) {
        if (mAnalyticsAgent == null) {
            Log.w(TAG, "setEvent: mAnalyticsAgent is null, please call init first");
            return;
        }
        mAnalyticsAgent.setEvent(eventId, label, attributes);
    }

    /**
     * 标记一次事件的开始
     *
     * @param label  事件标签
     * @param eventId  事件id
     * @param attributes 可为null，key作为属性标签，value作为属性标签值
     */
    public static void beginEvent(String eventId, String label,
                                  Map<String, String> attributes) {
        if (mAnalyticsAgent == null) {
            Log.w(TAG, "beginEvent: mAnalyticsAgent is null, please call init first");
            return;
        }
        mAnalyticsAgent.beginEvent(eventId, label, attributes);
    }

    /**
     * 标记一次事件的结束
     *
     * @param label   事件标签
     * @param eventId 事件id
     */
    public static void endEvent(String eventId, String label) {
        if (mAnalyticsAgent == null) {
            Log.w(TAG, "endEvent: mAnalyticsAgent is null, please call init first");
            return;
        }
        mAnalyticsAgent.endEvent(eventId, label);
    }
}
