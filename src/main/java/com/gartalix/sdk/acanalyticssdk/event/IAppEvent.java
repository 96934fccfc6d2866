/*
 * Declares the JSON key names the event classes share, and the two-method contract they implement.
 * toJSONObject turns an event into a flat org.json object, and initWithJSONObject reads the same
 * keys back into an instance. Writer and reader both use these constants, so each constant's
 * string value is the field name in the JSON on both sides.
 */
package com.gartalix.sdk.acanalyticssdk.event;

import org.json.JSONObject;

/**
 * 定义所有事件的接口
 */
public interface IAppEvent {

	// 事件创建的时间戳
	public static final String JK_CREATED_AT_MILLIS = "createdAtMs";

	// 租户ID
	public static final String JK_TENANT_ID = "tenantId";

	// 终端唯一标识
	public static final String JK_DEVICE_ID = "deviceId";

	// 唯一标识
	public static final String JK_UNIQ_ID = "uniqId";

	// APP ID
	public static final String JK_APP_ID = "appId";

	// APP 版本号
	public static final String JK_APP_VERSION = "appVersion";

	// APP 所在平台标识
	public static final String JK_APP_PLATFORM = "appPlatform";
	
	// APP 渠道
	public static final String JK_APP_CHANNEL = "appChannel";

	// 手机网络情况
	public static final String JK_NETWORK = "network";

	// 用户ID
	public static final String JK_USER_ID = "userId";

	// 国家
	public static final String JK_COUNTRY = "country";

	// 所在省或直辖市
	public static final String JK_PROVINCE = "province";

	// 手机运营商
	public static final String JK_CARRIER = "carrier";

	/***** 设备信息 *****/
	// 设备操作系统类型
	public static final String JK_OS_TYPE = "osType";

	// 设备款式:手机,平板
	public static final String JK_DEVICE_STYLE = "deviceStyle";

	// 设备品牌
	public static final String JK_DEVICE_BRAND = "brand";

	// 设备屏幕大小
	public static final String JK_SCREEN_SIZE = "screenSize";
	// 触发时间
	public static final String JK_TRIGGER_TIME = "triggerTime";

	/**
	 * Names the nested object for custom parameters. EventCustom always writes it, even when
	 * empty, and reads it with getJSONObject, so input lacking it stops reading at that point.
	 */
	public static final String JK_PARAM_KEY_VALUE_MAP = "paramKeyValueMap";

	// 单次使用时长,单位 秒
	public static final String JK_SINGLE_USE_DURATION_SECONDS = "singleUseDurationSecs";

	// 单次启动App下载的流量
	public static final String JK_SINGLE_DOWNLOAD_TRAFFIC = "singleDownloadTraffic";

	// 单次启动App上传的流量
	public static final String JK_SINGLE_UPLOAD_TRAFFIC = "singleUploadTraffic";

	/********* error event***********/
	// 日志明细
	public static final String JK_ERROR_DETAIL = "errorDetail";

	// 日志概要
	public static final String JK_ERROR_BRIEF = "errorBrief";

	
	/**
	 * These four keys travel at top level. EventCustom strips the same strings from its nested
	 * parameter map on write, and on read uses the map's values as fallbacks when the top-level
	 * key is absent.
	 */
	public static final String JK_EVENT_SOURCE="eventSource";
	public static final String JK_REF="ref";
	public static final String JK_PAGE_ID="pageId";
	public static final String JK_SESSION_ID="sessionId";
	
	
	/********* pageInfo event***********/
	// 会话中该页面被访问的总次数
	public static final String JK_PAGE_VIEW_COUNT_IN_SESSION = "pageViewCntInSession";
		

	// 页面访问的顺序，页面的唯一标识
	public static final String JK_VISIT_INDEX = "visitIndex";

	// 下一个页面的ID
	public static final String JK_NEXT_PAGE = "nextPage";
		

	// 页面持续时间: 单位 秒
	public static final String JK_STAY_DURATION_SECONDS = "stayDurationSecs";
	
	
	
	/*****自定义事件**********/
	// 事件ID
	public static final String JK_EVENT_ID = "eventId";

	// 事件类型
	public static final String JK_EVENT_TYPE = "eventType";

	// 事件持续时间: 单位 秒
	public static final String JK_EVENT_DURATION_SECENDS = "eventDurationSecs";
		

	// 资源ID
	public static final String JK_RESOURCE_ID = "resouceId";

	// 资源名称
	public static final String JK_RESOURCE_NAME = "resouceName";
		
	
	/*****日志列表**********/
	public static final String JK_APP_STARTUP_LOG = "appStartupLogs";

	public static final String JK_APP_EVENT_LOG = "appEventLogs";

	public static final String JK_APP_USAGE_LOG = "appUsageLogs";

	public static final String JK_APP_PAGE_LOG = "appPageLogs";

	public static final String JK_APP_ERROR_LOG = "appErrorLogs";
	
	/**
	 * In EventCustom and EventPage, the result extends the EventBase object. A failure while
	 * adding fields is logged, and the partly filled object is returned.
	 */
	public JSONObject toJSONObject();

	/**
	 * Although declared to throw, EventCustom and EventPage catch and log exceptions themselves,
	 * so fields read before the failure stay set and the rest keep their old values.
	 */
	public void initWithJSONObject(JSONObject jsonObj) throws Exception;

}
