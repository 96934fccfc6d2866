package com.gartalix.sdk.acanalyticssdk.event;

import com.gartalix.sdk.acanalyticssdk.analytics.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App启动事件
 */
public class EventStartup extends EventBase implements IAppEvent{
	public final static String TAG = "EventStartup";
	// 事件创建的时间戳
	private long createdAtMs = System.currentTimeMillis();

	// 手机网络情况
	private String network;

	// 设备操作系统类型
	private String osType;

	// 设备款式:手机,平板
	private String deviceStyle;

	// 设备品牌
	private String brand;

	// 设备屏幕大小
	private String screenSize;

	// 手机运营商
	private String carrier;

	public EventStartup()
	{
		super();
	}
	public EventStartup(EventBase eventBase)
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
			jObj.put(JK_NETWORK, network);
			jObj.put(JK_OS_TYPE, osType);
			jObj.put(JK_DEVICE_STYLE, deviceStyle);
			jObj.put(JK_DEVICE_BRAND, brand);
			jObj.put(JK_SCREEN_SIZE, screenSize);
			jObj.put(JK_CARRIER, carrier);
		} catch (JSONException e) {
			// Only logged, and the partly filled object is still returned.
			LogUtils.oe("EventStartup toJSONObject", e);		}

		return jObj;
	}
	@Override
	public void initWithJSONObject(final JSONObject jsonObj) throws Exception {

		try {
			super.initWithJSONObject(jsonObj);
			// createdAtMs is required; the device fields are optional. An error stops the parse
			// and is logged, not rethrown.
			createdAtMs = jsonObj.getLong(JK_CREATED_AT_MILLIS);
			network = jsonObj.optString(JK_NETWORK, null);
			osType = jsonObj.optString(JK_OS_TYPE, null);
			deviceStyle = jsonObj.optString(JK_DEVICE_STYLE, null);
			brand = jsonObj.optString(JK_DEVICE_BRAND, null);
			screenSize = jsonObj.optString(JK_SCREEN_SIZE, null);
			carrier = jsonObj.optString(JK_CARRIER, null);
		} catch (Exception e) {
			LogUtils.oe("EventStartup initWithJSONObject", e);		}
	}
	/**
	 * 设置事件创建的时间戳
	 * @param createdAtMs the createdAtMs to set
	 */
	public void setCreatedAtMs(long createdAtMs) {
		this.createdAtMs = createdAtMs;
	}
	/**
	 * 设置手机网络情况
	 * @param network the network to set
	 */
	public void setNetwork(String network) {
		this.network = network;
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
	 * 设置设备品牌
	 * @param brand the brand to set
	 */
	public void setBrand(String brand) {
		this.brand = brand;
	}
	/**
	 * 设置设备屏幕大小
	 * @param screenSize the screenSize to set
	 */
	public void setScreenSize(String screenSize) {
		this.screenSize = screenSize;
	}
	/**
	 * 设置手机运营商
	 * @param carrier the carrier to set
	 */
	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

}
