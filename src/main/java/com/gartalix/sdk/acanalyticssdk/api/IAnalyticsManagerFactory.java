package com.gartalix.sdk.acanalyticssdk.api;

import android.app.Application;

/**
 * create is called once per init call that passes the null and Application checks, after the agent
 * has been set up.
 */
public interface IAnalyticsManagerFactory {
    /**
     * 创建manager时调用
     * @param application {@link ACAnalyticsAgent#init(ACAnalyticsConfigVO, android.content.Context)} 中传递的Application实例
     * @param config {@link ACAnalyticsAgent#init(ACAnalyticsConfigVO, android.content.Context)}
     * 中传递的config参数
     */
    void create(Application application, ACAnalyticsConfigVO config);
}
