/*
 * Holds the settings passed to ACAnalyticsAgent.init, filled through public fields or through
 * setters that return this so calls can be chained. It is Parcelable: writeToParcel and CREATOR
 * write and read the same eight values in the same order. A new field must therefore be added at
 * the same position in both. toString prints every field except the report host.
 */
package com.gartalix.sdk.acanalyticssdk.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 配置信息VO类
 */
public class ACAnalyticsConfigVO implements Parcelable {

    public String m_appId;
    public String m_ver;
    public String m_channelCode;
    public String m_widgetName;
    /**
     * Has no setter; it is set through the field or a parcel and defaults to 0.
     */
    public int m_wgtType = 0;

    public String m_appkey;

    /**
     * The default applies only to objects built with the constructor; createFromParcel overwrites
     * it with whatever was written, null included.
     */
    public String m_tenantId = "ydyy";

    /** 自定义上报域名 */
    public String mReportHost;

    /**
     * 获取自定义上报域名
     *
     * @return 上报域名
     */
    public String getReportHost() {
        return mReportHost;
    }

    /**
     * 设置自定义上报域名
     *
     * @param reportHost 上报域名
     */
    public void setReportHost(String reportHost) {
        // Unlike the other setters this returns void, so it cannot be part of a chain.
        this.mReportHost = reportHost;
    }

    /**
     * 设置AppId
     */
    public ACAnalyticsConfigVO setAppId(String appId) {
        this.m_appId = appId;
        return this;
    }

    /**
     * 设置appkey
     */
    public ACAnalyticsConfigVO setAppkey(String appkey) {
        this.m_appkey = appkey;
        return this;
    }

    public ACAnalyticsConfigVO() {}

    /**
     * 应用程序版本号
     */
    public ACAnalyticsConfigVO setAppVersion(String ver) {
        this.m_ver = ver;
        return this;
    }

    /**
     * 渠道码
     */
    public ACAnalyticsConfigVO setChannelCode(String channelCode) {
        this.m_channelCode = channelCode;
        return this;
    }

    /**
     * 应用名
     */
    public ACAnalyticsConfigVO setAppName(String name) {
        // The application name is stored in m_widgetName, the fourth value written to a parcel.
        this.m_widgetName = name;
        return this;
    }

    @Override
    public int describeContents() {

        // 0 means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel oParcel, int flags) {
        // Write order is appId, version, channel code, name, type, appkey, tenant, report host;
        // createFromParcel reads in exactly this order.
        oParcel.writeString(m_appId);
        oParcel.writeString(m_ver);
        oParcel.writeString(m_channelCode);
        oParcel.writeString(m_widgetName);
        oParcel.writeInt(m_wgtType);
        oParcel.writeString(m_appkey);
        oParcel.writeString(m_tenantId);
        oParcel.writeString(mReportHost);
    }


    public static final Creator<ACAnalyticsConfigVO> CREATOR = new Creator<ACAnalyticsConfigVO>() {

        @Override
        public ACAnalyticsConfigVO createFromParcel(Parcel oParcel) {
            ACAnalyticsConfigVO oData = new ACAnalyticsConfigVO();
            // Reads must mirror writeToParcel's order. A mismatch shifts every later value, and
            // the readInt in fifth place would consume data written as a string.
            oData.m_appId = oParcel.readString();
            oData.m_ver = oParcel.readString();
            oData.m_channelCode = oParcel.readString();
            oData.m_widgetName = oParcel.readString();
            oData.m_wgtType = oParcel.readInt();
            oData.m_appkey = oParcel.readString();
            oData.m_tenantId = oParcel.readString();
            oData.mReportHost = oParcel.readString();
            return oData;
        }

        @Override
        public ACAnalyticsConfigVO[] newArray(int i) {
            // Returns an array of nulls of the given length, as the Parcelable creator contract
            // requires.
            return new ACAnalyticsConfigVO[i];
        }

    };

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ACAnalyticsConfigVO: \n");
        buffer.append("m_appId: " + m_appId).append("\n");
        buffer.append("m_ver: " + m_ver).append("\n");
        buffer.append("m_channelCode: " + m_channelCode).append("\n");
        buffer.append("m_widgetName: " + m_widgetName).append("\n");
        buffer.append("m_wgtType: " + m_wgtType).append("\n");
        buffer.append("m_appkey: " + m_appkey).append("\n");
        buffer.append("m_tenantId: " + m_tenantId).append("\n");
        return buffer.toString();
    }

}
