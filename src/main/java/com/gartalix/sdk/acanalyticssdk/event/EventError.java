package com.gartalix.sdk.acanalyticssdk.event;

import com.gartalix.sdk.acanalyticssdk.analytics.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App错误(崩溃)事件
 */
public class EventError extends EventBase implements IAppEvent{
	public final static String TAG = "EventError";
	// 事件创建的时间戳
	private long createdAtMs = System.currentTimeMillis();

	// 设备操作系统类型
	private String osType;

	// 设备款式:手机,平板
	private String deviceStyle;

	// 日志概要
	private String errorBrief;

	// 日志明细
	private String errorDetail;

	public EventError()
	{
		super();
	}
	public EventError(EventBase eventBase)
	{
		super(eventBase);
		this.eventTypeName=TAG;
	}
	@Override
	public JSONObject toJSONObject() {
		JSONObject jObj = super.toJSONObject();
		try {
			// A null string field drops its key, and initWithJSONObject reads it back as null.
			jObj.put(JK_CREATED_AT_MILLIS, createdAtMs);
			jObj.put(JK_OS_TYPE, osType);
			jObj.put(JK_DEVICE_STYLE, deviceStyle);
			jObj.put(JK_ERROR_BRIEF, errorBrief);
			jObj.put(JK_ERROR_DETAIL, errorDetail);
		} catch (JSONException e) {
			// Only logged, and the partly filled object is still returned.
			LogUtils.oe("EventError toJSONObject", e);		}

		return jObj;
	}
	@Override
	public void initWithJSONObject(final JSONObject jsonObj) throws Exception {

		try {
			super.initWithJSONObject(jsonObj);
			// createdAtMs is required; the other fields are optional. An error stops the parse and
			// is logged, not rethrown.
			createdAtMs = jsonObj.getLong(JK_CREATED_AT_MILLIS);
			osType = jsonObj.optString(JK_OS_TYPE, null);
			deviceStyle = jsonObj.optString(JK_DEVICE_STYLE, null);
			errorBrief = jsonObj.optString(JK_ERROR_BRIEF, null);
			errorDetail = jsonObj.optString(JK_ERROR_DETAIL, null);
		} catch (Exception e) {
			LogUtils.oe("EventError initWithJSONObject", e);		}
	}
	/**
	 * 设置事件创建的时间戳
	 * @param createdAtMs the createdAtMs to set
	 */
	public void setCreatedAtMs(long createdAtMs) {
		this.createdAtMs = createdAtMs;
	}
	/**
	 * 设置设备操作系统类型
	 * @param osType the osType to set
	 */
	public void setOsType(String osType) {
		this.osType = osType;
	}
	/**
	 * 设置设备款式:手机,平板
	 * @param deviceStyle the deviceStyle to set
	 */
	public void setDeviceStyle(String deviceStyle) {
		this.deviceStyle = deviceStyle;
	}
	/**
	 * 设置日志概要
	 * @param errorBrief the errorBrief to set
	 */
	public void setErrorBrief(String errorBrief) {
		this.errorBrief = errorBrief;
	}
	/**
	 * 设置日志明细
	 * @param errorDetail the errorDetail to set
	 */
	public void setErrorDetail(String errorDetail) {
		this.errorDetail = errorDetail;
	}

}
