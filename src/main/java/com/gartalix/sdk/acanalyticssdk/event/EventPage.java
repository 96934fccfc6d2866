package com.gartalix.sdk.acanalyticssdk.event;

import com.gartalix.sdk.acanalyticssdk.analytics.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面浏览事件
 */
public class EventPage extends EventBase implements IAppEvent{
	public final static String TAG = "EventPage";
	// 事件创建的时间戳
	private Long createdAtMs = System.currentTimeMillis();

	// 会话中该页面被访问的总次数
	private int pageViewCntInSession = 0;

	// 页面ID
	private String pageId;

	// 页面访问的顺序,页面的唯一标识
	private int visitIndex = 0;

	// 下一个页面标识 
	private String nextPage;

	// 页面持续时间: 单位 秒
	private Long stayDurationSecs = 0L;

	// 当前页面开始的时间戳，单位毫秒
	private long pageStartAtMillis = System.currentTimeMillis();

	// 页面结束时的时间戳,单位毫秒
	private long pageEndAtMillis = System.currentTimeMillis();

	public EventPage()
	{
		super();
	}
	public EventPage(EventBase eventBase)
	{
		super(eventBase);
		this.eventTypeName=TAG;
	}
	@Override
	public JSONObject toJSONObject() {
		JSONObject jObj = super.toJSONObject();
		try {
			// pageStartAtMillis and pageEndAtMillis are not written, so a restored event has both
			// set to the time it was constructed.
			jObj.put(JK_CREATED_AT_MILLIS, createdAtMs);
			jObj.put(JK_PAGE_VIEW_COUNT_IN_SESSION, pageViewCntInSession);
			jObj.put(JK_PAGE_ID, pageId);
			jObj.put(JK_VISIT_INDEX, visitIndex);
			// A null nextPage drops the key. On reading, optString then yields "", so null comes
			// back as "".
			jObj.put(JK_NEXT_PAGE, nextPage);
			jObj.put(JK_STAY_DURATION_SECONDS, stayDurationSecs);

		} catch (JSONException e) {
			// Only logged, and the partly filled object is still returned.
			LogUtils.oe("EventPage toJSONObject", e);		}

		return jObj;
	}
	@Override
	public void initWithJSONObject(final JSONObject jsonObj) throws Exception {

		try {
			super.initWithJSONObject(jsonObj);
			// Every key except nextPage is required. The first missing one stops the parse, and
			// the error is logged, not rethrown.
			createdAtMs = jsonObj.getLong(JK_CREATED_AT_MILLIS);
			pageViewCntInSession = jsonObj.getInt(JK_PAGE_VIEW_COUNT_IN_SESSION);
			pageId = jsonObj.getString(JK_PAGE_ID);
			visitIndex = jsonObj.getInt(JK_VISIT_INDEX);
			nextPage = jsonObj.optString(JK_NEXT_PAGE);
			stayDurationSecs = jsonObj.getLong(JK_STAY_DURATION_SECONDS);
		} catch (Exception e) {
			LogUtils.oe("EventPage initWithJSONObject", e);		}
	}
	/**
	 * 获取会话中该页面被访问的总次数
	 * @return the pageViewCntInSession
	 */
	public int getPageViewCntInSession() {
		return pageViewCntInSession;
	}
	/**
	 * 设置会话中该页面被访问的总次数
	 * @param pageViewCntInSession the pageViewCntInSession to set
	 */
	public void setPageViewCntInSession(int pageViewCntInSession) {
		this.pageViewCntInSession = pageViewCntInSession;
	}
	/**
	 * 获取页面标识
	 * @return the pageId
	 */
	public String getPageId() {
		return pageId;
	}
	/**
	 * 设置页面标识
	 * @param pageId the pageId to set
	 */
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
	/**
	 * 获取页面访问顺序,页面的唯一标识
	 * @return the visitIndex
	 */
	public int getVisitIndex() {
		return visitIndex;
	}
	/**
	 * 设置页面访问顺序,页面的唯一标识
	 * @param visitIndex the visitIndex to set
	 */
	public void setVisitIndex(int visitIndex) {
		this.visitIndex = visitIndex;
	}
	/**
	 * 获取下一个页面标识
	 * @return the nextPage
	 */
	public String getNextPage() {
		return nextPage;
	}
	/**
	 * 设置下一个页面标识
	 * @param nextPage the nextPage to set
	 */
	public void setNextPage(String nextPage) {
		this.nextPage = nextPage;
	}
	/**
	 * 获取页面持续时间: 单位 秒
	 * @return the stayDurationSecs
	 */
	public Long getStayDurationSecs() {
		return stayDurationSecs;
	}
	/**
	 * 设置页面持续时间: 单位 秒
	 * @param stayDurationSecs the stayDurationSecs to set
	 */
	public void setStayDurationSecs(Long stayDurationSecs) {
		this.stayDurationSecs = stayDurationSecs;
	}
	/**
	 * 获取当前页面开始的时间戳，单位毫秒
	 * @return the pageStartAtMillis
	 */
	public long getPageStartAtMillis() {
		return pageStartAtMillis;
	}
	/**
	 * 设置当前页面开始的时间戳，单位毫秒
	 * @param pageStartAtMillis the pageStartAtMillis to set
	 */
	public void setPageStartAtMillis(long pageStartAtMillis) {
		this.pageStartAtMillis = pageStartAtMillis;
	}
	/**
	 * 设置结束的时间,并累加时间差--秒
	 * @param endTime
	 */
	public void setPageEndAtMillisAndComputeDurationSecs(long endTime){
		this.pageEndAtMillis = endTime;
		// Integer division drops the remainder: start 1000 and end 3500 add 2, not 2.5. The value
		// is added, not assigned, so a second call without moving pageStartAtMillis counts the
		// same span again. A null stayDurationSecs throws NullPointerException here.
		this.stayDurationSecs += (pageEndAtMillis - pageStartAtMillis)/1000;
	}
	/**
	 * 获取页面结束时的时间戳,单位毫秒
	 * @return the pageEndAtMillis
	 */
	public long getPageEndAtMillis() {
		return pageEndAtMillis;
	}

	@Override
	public boolean equals(Object eventObj) {
		boolean isEquals=false;
		// Equality uses visitIndex alone, whatever the pageId, so collection lookups such as
		// contains or remove match by visitIndex.
		if (eventObj!=null&&(eventObj instanceof EventPage)) {
			EventPage eventPage=(EventPage)eventObj;
			if (eventPage.getVisitIndex()==visitIndex) {
				isEquals=true;
			}
		}
		
		// Logs on every comparison, including those made inside collection lookups.
		LogUtils.i(TAG, "equals?"+isEquals);
		return isEquals;
	}
	
}
