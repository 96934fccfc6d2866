package com.gartalix.sdk.acanalyticssdk.event;

import com.gartalix.sdk.acanalyticssdk.analytics.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App单次使用情况事件
 */
public class EventUsage extends EventBase implements IAppEvent{
	public final static String TAG = "EventUsage";
	// 单次使用时长,单位 秒
	private long singleUseDurationSecs = 0L;

	// 单次启动App下载的流量,单位 字节
	private long singleDownloadTraffic = 0L;

	// 单次启动App上传的流量,单位 字节
	private long singleUploadTraffic = 0L;

	public EventUsage()
	{
		super();
	}
	public EventUsage(EventBase eventBase)
	{
		super(eventBase);
		this.eventTypeName=TAG;
	}
	@Override
	public JSONObject toJSONObject() {
		JSONObject jObj = super.toJSONObject();
		try {
			jObj.put(JK_SINGLE_USE_DURATION_SECONDS, singleUseDurationSecs);
			jObj.put(JK_SINGLE_DOWNLOAD_TRAFFIC, singleDownloadTraffic);
			jObj.put(JK_SINGLE_UPLOAD_TRAFFIC, singleUploadTraffic);
		} catch (JSONException e) {
			// Only logged, and the partly filled object is still returned.
			LogUtils.oe("EventUsage toJSONObject", e);		}

		return jObj;
	}
	@Override
	public void initWithJSONObject(final JSONObject jsonObj) throws Exception {

		try {
			super.initWithJSONObject(jsonObj);
			// All three keys are required. The first missing one stops the parse, and the error is
			// logged, not rethrown.
			singleUseDurationSecs = jsonObj.getLong(JK_SINGLE_USE_DURATION_SECONDS);
			singleDownloadTraffic = jsonObj.getLong(JK_SINGLE_DOWNLOAD_TRAFFIC);
			singleUploadTraffic = jsonObj.getLong(JK_SINGLE_UPLOAD_TRAFFIC);
		} catch (Exception e) {
			LogUtils.oe("EventUsage initWithJSONObject", e);		}
	}
	/**
	 * 设置单次使用时长,单位 秒
	 * @param singleUseDurationSecs the singleUseDurationSecs to set
	 */
	public void setSingleUseDurationSecs(long singleUseDurationSecs) {
		this.singleUseDurationSecs = singleUseDurationSecs;
	}
	/**
	 * 设置单次启动App下载的流量
	 * @param singleDownloadTraffic the singleDownloadTraffic to set
	 */
	public void setSingleDownloadTraffic(long singleDownloadTraffic) {
		this.singleDownloadTraffic = singleDownloadTraffic;
	}
	/**
	 * 设置单次启动App上传的流量
	 * @param singleUploadTraffic the singleUploadTraffic to set
	 */
	public void setSingleUploadTraffic(long singleUploadTraffic) {
		this.singleUploadTraffic = singleUploadTraffic;
	}

}
