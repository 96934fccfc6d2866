/*
 * Holds one custom analytics event and converts it to and from org.json form, on top of the fields
 * EventBase handles. toJSONObject writes the base fields, then this event's own keys at top level,
 * then the remaining custom parameters under a nested paramKeyValueMap object. initWithJSONObject
 * reads the same layout back, and fills ref, pageId, sessionId and eventType from the nested map
 * when their top-level key is missing. Getters and setters expose the fields to callers between
 * these two steps.
 */
package com.gartalix.sdk.acanalyticssdk.event;

import com.gartalix.sdk.acanalyticssdk.analytics.LogUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 自定义事件
 */
public class EventCustom extends EventBase implements IAppEvent{

	/**
	 * Stored as the event type name by the copying constructor below.
	 */
	public final static String TAG = "EventCustom";
	// 事件创建的时间戳
	private long createdAtMs = System.currentTimeMillis();

	// 事件ID
	private String eventId;

	// 事件类型
	private String eventType;
	
	private String ref;
	
	// 事件来源
	private int eventSource;

	// 页面ID与会话ID,未单独设置时取自paramKeyValueMap
	private String pageId;
	private String sessionId;
	
	// 事件持续的时间,单位 秒
	private long eventDurationSecs;
	
	// 资源ID
	private String resouceId;
	
	// 资源名称
	private String resouceName;

	// 该事件发生的次数 
	private int occuredTimes;

	// 非EventType的参数
	private Map<String, String> paramKeyValueMap;

	// 事件结束的时间戳
	private long endAtMs = System.currentTimeMillis();

	/**
	 * Leaves eventTypeName as EventBase sets it, unlike the copying constructor.
	 */
	public EventCustom()
	{
		super();
	}
	
	public EventCustom(EventBase eventBase)
	{
		// Takes the shared fields from an existing EventBase, then marks this object with TAG
		// through the inherited eventTypeName.
		super(eventBase);
		this.eventTypeName=TAG;
	}

	@Override
	public JSONObject toJSONObject() {
		// Starting from the base object puts base keys and this event's keys in one flat JSON
		// object.
		JSONObject jObj = super.toJSONObject();
		try {
			jObj.put(JK_CREATED_AT_MILLIS, createdAtMs);
			jObj.put(JK_EVENT_ID, eventId);

			// A null eventType, ref, pageId or sessionId is written as "" so the key is present.
			// eventId, resouceId and resouceName are put as they are, and org.json's put leaves
			// out a key whose value is null.
			jObj.put(JK_EVENT_TYPE, null==eventType ? "" : eventType);
			jObj.put(JK_EVENT_DURATION_SECENDS, eventDurationSecs);
			jObj.put(JK_RESOURCE_ID, resouceId);
			jObj.put(JK_RESOURCE_NAME, resouceName);
			jObj.put(JK_EVENT_SOURCE, eventSource);

			jObj.put(JK_REF, null==ref ? "" : ref);

			jObj.put(JK_PAGE_ID, null==pageId ? "" : pageId);

			jObj.put(JK_SESSION_ID, null==sessionId ? "" : sessionId);

			JSONObject jo = new JSONObject();

			// The nested copy skips the four keys already carried at top level. For example, the
			// map {"ref":"a","color":"red"} gives the nested object {"color":"red"}, so "a"
			// survives only if the ref field itself is set.
			if (paramKeyValueMap != null && paramKeyValueMap.size() > 0) {
				for (Iterator<Map.Entry<String, String>> it = paramKeyValueMap.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, String> entry = it.next();
					if (!JK_REF.equals(entry.getKey())
							&& !JK_PAGE_ID.equals(entry.getKey())
							&& !JK_SESSION_ID.equals(entry.getKey())
							&& !JK_EVENT_TYPE.equals(entry.getKey())
							)
						jo.put(entry.getKey(), entry.getValue());

				}
			}
			// An empty object is written even for a null or empty map, because initWithJSONObject
			// reads this key with getJSONObject.
			jObj.put(JK_PARAM_KEY_VALUE_MAP, jo);
		} catch (Exception e) {
			// On failure the partly filled object is still returned below.
			LogUtils.oe("EventCustom toJSONObject", e);
		}

		return jObj;
	}

	@Override
	public void initWithJSONObject(final JSONObject jsonObj) throws Exception {

		try {
			// Any exception, from the base or from a missing key, is logged and swallowed, so
			// fields after the failing read keep their earlier values. createdAtMs, eventId,
			// eventDurationSecs and paramKeyValueMap are read with get* and must be present.
			super.initWithJSONObject(jsonObj);
			createdAtMs = jsonObj.getLong(JK_CREATED_AT_MILLIS);
			eventId = jsonObj.getString(JK_EVENT_ID);
			if (jsonObj.has(JK_EVENT_TYPE))
				eventType = jsonObj.optString(JK_EVENT_TYPE);
			eventDurationSecs = jsonObj.getLong(JK_EVENT_DURATION_SECENDS);
			if (jsonObj.has(JK_RESOURCE_ID))
				resouceId = jsonObj.getString(JK_RESOURCE_ID);
			if (jsonObj.has(JK_RESOURCE_NAME))
				resouceName = jsonObj.getString(JK_RESOURCE_NAME);
			if (jsonObj.has(JK_RESOURCE_NAME))
				resouceName = jsonObj.getString(JK_RESOURCE_NAME);
			if(jsonObj.has(JK_EVENT_SOURCE)){
				try {
					// A value that does not parse as an int leaves eventSource unchanged, since
					// the parse failure is ignored.
					eventSource = Integer.parseInt(jsonObj.getString(JK_EVENT_SOURCE));
				} catch (Exception e) {

				}
			}
			if(jsonObj.has(JK_REF)){
				ref=jsonObj.optString(JK_REF);
			}
			if(jsonObj.has(JK_PAGE_ID)){
				pageId=jsonObj.optString(JK_PAGE_ID);
			}
			if(jsonObj.has(JK_SESSION_ID)){
				sessionId=jsonObj.optString(JK_SESSION_ID);
			}

			JSONObject jo = jsonObj.getJSONObject(JK_PARAM_KEY_VALUE_MAP);
			Map<String, String> map = new Hashtable<String, String>();
			Iterator<?> it = jo.keys();
			while (it.hasNext()) {
				Object obj = it.next();
				// Only String keys are copied into the map.
				if (obj instanceof String) {
					String key = (String) obj;
					map.put(key, jo.getString(key));
				}
			}

			// The fallback applies only while the field is still null, so a top-level value wins.
			// For example, a nested "pageId":"p1" with no top-level pageId sets pageId to "p1".
			if (ref==null&&map.containsKey("ref")) {
				ref=map.get("ref");
			}

			if (pageId==null&&map.containsKey("pageId")) {
				pageId=map.get("pageId");
			}
			if (sessionId==null&&map.containsKey("sessionId")) {
				sessionId=map.get("sessionId");
			}
			if (eventType==null&&map.containsKey("eventType")) {
				eventType=map.get("eventType");
			}
			// Replaces any earlier map instead of merging with it.
			paramKeyValueMap = map;

		} catch (Exception e) {
			LogUtils.oe("EventCustom initWithJSONObject", e);
		}
	}

	/**
	 * 获取事件创建的时间戳
	 * @return the createdAtMs
	 */
	public Long getCreatedAtMs() {
		return createdAtMs;
	}

	/**
	 * 设置事件创建的时间戳
	 * @param createdAtMs the createdAtMs to set
	 */
	public void setCreatedAtMs(Long createdAtMs) {
		// A null argument throws NullPointerException on unboxing. Calls with a primitive long go
		// to the long overload further down.
		this.createdAtMs = createdAtMs;
	}

	/**
	 * Defaults to construction time and is neither written by toJSONObject nor restored.
	 */
	public long getEndAtMs() {
		return endAtMs;
	}

	public void setEndAtMs(long endAtMs) {
		this.endAtMs = endAtMs;
	}

	/**
	 * 获取事件ID
	 * @return the eventId
	 */
	public String getEventId() {
		return eventId;
	}

	/**
	 * 设置事件ID
	 * @param eventId the eventId to set
	 */
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	/**
	 * 获取事件类型
	 * @return the eventType
	 */
	public String getEventType() {
		return eventType;
	}

	/**
	 * 设置事件类型
	 * @param eventType the eventType to set
	 */
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	/**
	 * 获取事件持续的时间,单位 秒
	 * @return the eventDurationSecs
	 */
	public Long getEventDurationSecs() {
		return eventDurationSecs;
	}

	/**
	 * 设置事件持续的时间,单位 秒
	 * @param eventDurationSecs the eventDurationSecs to set
	 */
	public void setEventDurationSecs(Long eventDurationSecs) {
		this.eventDurationSecs = eventDurationSecs;
	}

	/**
	 * 获取该事件发生的次数
	 * @return the occuredTimes
	 */
	public int getOccuredTimes() {
		// occuredTimes is not part of the JSON form either.
		return occuredTimes;
	}

	/**
	 * 设置该事件发生的次数
	 * @param occuredTimes the occuredTimes to set
	 */
	public void setOccuredTimes(int occuredTimes) {
		this.occuredTimes = occuredTimes;
	}

	/**
	 * 获取非事件Type的自定义参数
	 * @return the paramKeyValueMap
	 */
	public Map<String, String> getParamKeyValueMap() {
		// Returns the field's own map, so changes to it show up in the next toJSONObject.
		return paramKeyValueMap;
	}

	/**
	 * 设置非事件Type的自定义参数
	 * @param paramKeyValueMap the paramKeyValueMap to set
	 */
	public void setParamKeyValueMap(Map<String, String> paramKeyValueMap) {
		this.paramKeyValueMap = paramKeyValueMap;
	}

	/**
	 * @return the resouceId
	 */
	public String getResouceId() {
		return resouceId;
	}

	/**
	 * @param resouceId the resouceId to set
	 */
	public void setResouceId(String resouceId) {
		this.resouceId = resouceId;
	}

	/**
	 * @return the resouceName
	 */
	public String getResouceName() {
		return resouceName;
	}

	/**
	 * @param resouceName the resouceName to set
	 */
	public void setResouceName(String resouceName) {
		this.resouceName = resouceName;
	}

	/**
	 * @param createdAtMs the createdAtMs to set
	 */
	public void setCreatedAtMs(long createdAtMs) {
		this.createdAtMs = createdAtMs;
	}

	/**
	 * @param eventDurationSecs the eventDurationSecs to set
	 */
	public void setEventDurationSecs(long eventDurationSecs) {
		this.eventDurationSecs = eventDurationSecs;
	}

	public int getEventSource() {
		return eventSource;
	}

	public void setEventSource(int eventSource) {
		this.eventSource = eventSource;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
