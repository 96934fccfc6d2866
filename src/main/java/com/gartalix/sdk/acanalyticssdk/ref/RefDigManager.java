/*
 * Tracks the user's route through app pages as an ordered, bounded list of page entries, each
 * holding the event last recorded on that page, and exposes that route, the current page and a
 * "previous ref" for attaching to analytics events. The page lifecycle callbacks update the
 * current-page fields and emit auto_pv and auto_stay events through ACAnalyticsAgent. recordDig
 * receives events: an auto_pv event appends to pagePath or rewinds it, and other events replace
 * the current page's recorded event. Page instances are told apart by an owner token built from
 * the page object's class name and identity hash, with page id matching used when tokens are
 * empty. A synchronized access-ordered cache keeps copies of up to 300 events by uniqId, while
 * pagePath and the current-page fields are plain fields with no locking.
 */
package com.gartalix.sdk.acanalyticssdk.ref;

import android.app.Application;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.gartalix.sdk.acanalyticssdk.analytics.LogUtils;
import com.gartalix.sdk.acanalyticssdk.api.ACAnalyticsAgent;
import com.gartalix.sdk.acanalyticssdk.event.EventCustom;
import com.gartalix.sdk.acanalyticssdk.page.PageIdTracker;
import com.gartalix.sdk.acanalyticssdk.util.ProcessUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton: the private constructor leaves INSTANCE, created when the class loads, as the only
 * instance.
 */
public final class RefDigManager {
    private static final RefDigManager INSTANCE = new RefDigManager();

    /**
     * Writes one debug line with the current page id, its owner token and every path entry with
     * its recorded events. It is called after each path change, so the log shows the state after
     * that change, and null current fields print as empty text.
     */
    private void logRecordedPagePath() {
        if (pagePath.isEmpty()) {
            LogUtils.d(TAG, "recorded pagePath: (empty)");
            return;
        }
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("recorded pagePath: current=")
                .append(currentPageId != null ? currentPageId : "")
                .append(", owner=")
                .append(currentPageOwnerToken != null ? currentPageOwnerToken : "")
                .append(" [");
        for (int i = 0; i < pagePath.size(); i++) {
            PageWithEvents item = pagePath.get(i);
            if (i > 0) {
                logBuilder.append(", ");
            }
            logBuilder.append("{pageId=").append(item.getPageId())
                    .append(", sessionId=").append(item.getSessionId())
                    .append(", uniqId=").append(item.getUniqId())
                    .append(", owner=").append(item.getOwnerToken());
            for (RefPathElement refEl : item.getEvents()) {
                logBuilder.append(", refEl={pageId=").append(refEl.getPageId())
                        .append(", sessionId=").append(refEl.getSessionId())
                        .append(", uniqId=").append(refEl.getUniqId())
                        .append("}");
            }
            logBuilder.append("}");
        }
        logBuilder.append("]");
        LogUtils.d(TAG, logBuilder.toString());
    }

    /**
     * Path entry whose strings are fixed at construction, but whose events list is shared by
     * reference: recordDig changes the list returned by getEvents in place, and
     * replaceCurrentPageId hands the same list to the entry that replaces this one.
     */
    public final class PageWithEvents {
        private final String pageId;
        private final String sessionId;
        private final String uniqId;
        private final String ownerToken;
        private final List<RefPathElement> events;

        /**
         * Null strings become "" so the equals calls on these getters never see null, and a null
         * events list becomes a new empty list that recordDig can add to.
         */
        public PageWithEvents(String pageId, String sessionId, String uniqId, String ownerToken, List<RefPathElement> events) {
            this.pageId = pageId != null ? pageId : "";
            this.sessionId = sessionId != null ? sessionId : "";
            this.uniqId = uniqId != null ? uniqId : "";
            this.ownerToken = ownerToken != null ? ownerToken : "";
            this.events = events != null ? events : new ArrayList<RefPathElement>();
        }

        public String getPageId() {
            return pageId;
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getUniqId() {
            return uniqId;
        }

        public String getOwnerToken() {
            return ownerToken;
        }

        public List<RefPathElement> getEvents() {
            return events;
        }
    }

    private final String TAG = "RefDigManager";
    /**
     * pagePath keeps at most 20 entries, and trimPagePath drops the oldest entries from index 0 to
     * stay within that.
     */
    private final int MAX_PAGE_PATH_SIZE = 20;
    /**
     * removeEldestEntry runs after each put, so the 301st distinct uniqId evicts one entry and the
     * cache stays at 300.
     */
    private final int MAX_CUSTOM_EVENT_CACHE_SIZE = 300;

    /**
     * Entries run from oldest to newest, and the current page is normally the last entry.
     */
    private final List<PageWithEvents> pagePath = new ArrayList<>();
    // Access-ordered LRU cache of custom events keyed by uniqId
    private final Map<String, EventCustom> customEventCache = Collections.synchronizedMap(
            new LinkedHashMap<String, EventCustom>(128, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, EventCustom> eldest) {
                    // Because the map is access-ordered, get() also counts as use, so the evicted
                    // entry is the one neither read nor written for the longest time.
                    return size() > MAX_CUSTOM_EVENT_CACHE_SIZE;
                }
            }
    );
    /**
     * Serializes the flat map from getPreviousRefJson and the element list from getRefPathJson.
     */
    private final Gson GSON = new Gson();

    /**
     * Set on every resume; when the current page is destroyed, it falls back to the page id of the
     * new path tail, or to null when the path is empty.
     */
    private String currentPageId;
    /**
     * Empty when the page resumed without a pageRef, which makes the lookups below fall back to
     * page id matching.
     */
    private String currentPageOwnerToken;
    /**
     * Built as "<pageId>_<resume time>", so page "home" resumed at 1000 ms gives "home_1000".
     */
    private String currentPageSessionId;
    /**
     * Stays 0 until the first resume, and onPagePaused ignores any pause while it is still 0 or
     * negative.
     */
    private long pageResumeTimeMs;
    /**
     * The page that was paused last. The next resume uses it as that page's previous ref only when
     * the resumed page has a different id, and every resume clears it.
     */
    private RefPathElement lastExitedPageRef;

    private RefDigManager() {
    }

    public static RefDigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Runs only in the main process and returns quietly for a null application; it starts debug
     * logging before installing the page id tracker.
     */
    public void install(Application application) {
        if (application == null || !ProcessUtils.isMainProcess(application)) {
            return;
        }
        LogUtils.initDebugMode(application);
        PageIdTracker.getInstance().install(application);
    }

    /**
     * With no pageRef the owner token is empty, so this page is matched by page id alone.
     */
    public void onPageResumed(String pageId) {
        onPageResumed(pageId, null);
    }

    /**
     * The previous ref is worked out before currentPageId and the other current fields are
     * overwritten, because the lookup relies on lastExitedPageRef and on the path state of the
     * page that was active.
     */
    public void onPageResumed(String pageId, Object pageRef) {
        String ownerToken = buildOwnerToken(pageRef);
        currentPagePreviousRef = resolveIncomingPreviousRef(pageId, ownerToken);
        savePagePreviousRef(pageId, ownerToken, currentPagePreviousRef);
        // Clearing it makes a captured exit ref apply to one resume only.
        lastExitedPageRef = null;
        currentPageId = pageId;
        currentPageOwnerToken = ownerToken;
        pageResumeTimeMs = System.currentTimeMillis();
        currentPageSessionId = pageId == null ? null : pageId + "_" + pageResumeTimeMs;
        // A null pageId still resets the current-page state, but no page view event is sent for
        // it.
        if (pageId == null) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        // Sends a page view as event id auto_pv with type 2001 and an empty parameter map.
        ACAnalyticsAgent.setEvent("auto_pv", "2001", map);
    }

    public void onPagePaused(String pageId) {
        onPagePaused(pageId, null);
    }

    public void onPagePaused(String pageId, Object pageRef) {
        // Ignores a pause for a page other than the current one, or a pause before any resume.
        if (pageId == null || !pageId.equals(currentPageId) || pageResumeTimeMs <= 0) {
            return;
        }
        String ownerToken = buildOwnerToken(pageRef);
        // When both tokens are known and differ, the pause comes from another instance that shares
        // this page id, so it is ignored.
        if (!TextUtils.isEmpty(ownerToken) && !TextUtils.isEmpty(currentPageOwnerToken)
                && !TextUtils.equals(ownerToken, currentPageOwnerToken)) {
            return;
        }
        // Time on the page since the last resume, in ms; for example, a resume at 1000 and a pause
        // at 4500 give "3500", sent as the duration parameter of auto_stay with type 2003.
        long stayMs = System.currentTimeMillis() - pageResumeTimeMs;
        // Captured so that the next resume of a different page can use this page as its previous
        // ref.
        lastExitedPageRef = getCurrentPageRefElement();
        Map<String, String> map = new HashMap<>();
        map.put("duration", String.valueOf(stayMs));
        ACAnalyticsAgent.setEvent("auto_stay", "2003", map);
    }

    public void onPageDestroyed(String pageId) {
        onPageDestroyed(pageId, null);
    }

    public void onPageDestroyed(String pageId, Object pageRef) {
        if (TextUtils.isEmpty(pageId)) {
            return;
        }
        String ownerToken = buildOwnerToken(pageRef);
        // If no entry matched, the method returns here and leaves the previous refs and the
        // current fields as they were.
        if (!removePageFromPath(pageId, ownerToken)) {
            return;
        }

        // Runs after the removal so that the per-page-id check inside removePagePreviousRef sees
        // the updated path.
        removePagePreviousRef(pageId, ownerToken);

        // The destroyed page counts as current when its id matches, or when its non-empty owner
        // token matches the current token.
        boolean destroyedCurrentPage = TextUtils.equals(currentPageId, pageId)
                || (!TextUtils.isEmpty(ownerToken) && TextUtils.equals(currentPageOwnerToken, ownerToken));
        if (destroyedCurrentPage) {
            // The current page falls back to the new path tail, or to nulls when the path is now
            // empty.
            currentPageId = pagePath.isEmpty() ? null : pagePath.get(pagePath.size() - 1).getPageId();
            currentPageSessionId = pagePath.isEmpty() ? null : pagePath.get(pagePath.size() - 1).getSessionId();
            currentPageOwnerToken = pagePath.isEmpty() ? null : pagePath.get(pagePath.size() - 1).getOwnerToken();
            // Cleared so that getPreviousRefJson derives the ref from the path again.
            currentPagePreviousRef = null;
        }
        logRecordedPagePath();
    }

    public void recordDig(EventCustom eventCustom) {
        if (eventCustom == null) {
            return;
        }
        // Every event with a uniqId is cached here first, even if the filters below stop it from
        // being recorded in the path.
        cacheCustomEvent(eventCustom);

        String eventId = eventCustom.getEventId();
        if (TextUtils.isEmpty(eventId)) {
            return;
        }

        if ("auto_pv".equals(eventId)) {
            recordAutoPv(eventCustom);
            return;
        }

        // Stay events are not recorded in the path.
        if ("auto_stay".equals(eventId)) {
            return;
        }

        // Ids containing "visit" or "expose", in any case, are not recorded.
        if (isExcludeKey(eventId)) {
            return;
        }

        // An event is recorded only when the path tail belongs to the current page; otherwise it
        // is dropped.
        PageWithEvents currentPage = getCurrentPageWithEvents();
        if (currentPage == null) {
            return;
        }

        List<RefPathElement> events = currentPage.getEvents();
        boolean currentIsClickEvent = isClickEventType(eventCustom.getEventType());
        RefPathElement newRefElement = new RefPathElement(eventCustom);
        RefPathElement lastEvent = getLastEvent(events);

        // A repeat of the last event's non-empty uniqId leaves the path unchanged.
        if (isSameUniqEvent(lastEvent, newRefElement)) {
            logRecordedPagePath();
            return;
        }

        if (lastEvent == null) {
            events.add(newRefElement);
            logRecordedPagePath();
            return;
        }

        boolean lastIsClickEvent = isClickRefPathEvent(lastEvent);

        // A non-click event never replaces a recorded click event
        if (currentIsClickEvent || !lastIsClickEvent) {
            // A page keeps a single event. A click replaces whatever was recorded, a non-click
            // replaces a non-click, and a non-click arriving after a click is dropped.
            events.clear();
            events.add(newRefElement);
        }

        logRecordedPagePath();
    }


    /**
     * Returns "" rather than null, so callers can use the result without a null check.
     */
    public String getCurrentPageId() {
        return currentPageId != null ? currentPageId : "";
    }

    public String getCurrentSessionId() {
        return currentPageSessionId != null ? currentPageSessionId: "";
    }

    public String getPreviousRefJson() {
        // Uses the ref saved at resume. When that is null, for example after the current page was
        // destroyed, it takes the path entry before the current page, and it returns "" when
        // neither exists.
        RefPathElement pagePreviousRef = currentPagePreviousRef != null ? currentPagePreviousRef : getPreviousRefElement();
        if (pagePreviousRef == null) {
            return "";
        }
        Map<String, String> map = new HashMap<>();
        map.put("pageId", pagePreviousRef.getPageId());
        map.put("sessionId", pagePreviousRef.getSessionId());
        map.put("uniqId", pagePreviousRef.getUniqId());
        map.put("eventType", pagePreviousRef.getEventType());
        map.put("eventId", pagePreviousRef.getEventId());
        return GSON.toJson(map);
    }

    public List<RefPathElement> getRefPath() {
        return getRefPath(false);
    }

    /**
     * Adds one page element per path entry, oldest first, each followed by its preferred event
     * when includeLastEvent is set. If the tail is not the current page, a page element for
     * currentPageId with an empty uniqId goes last. For example, path [A, B] with current page C
     * gives [A, B, C].
     */
    public List<RefPathElement> getRefPath(boolean includeLastEvent) {
        List<RefPathElement> ret = new ArrayList<>();
        boolean hasResolvedCurrentPage = false;
        for (int i = 0; i < pagePath.size(); ++i) {
            PageWithEvents pageWithEvents = pagePath.get(i);
            // Only the last index can match, so an earlier entry with the current page id does not
            // suppress the extra element added after the loop.
            if (isCurrentTailPage(i, pagePath.size(), pageWithEvents)) {
                hasResolvedCurrentPage = true;
            }
            ret.add(createPageElement(pageWithEvents.getPageId(), pageWithEvents.getSessionId(), pageWithEvents.getUniqId()));
            if (includeLastEvent) {
                RefPathElement preferredEvent = getPreferredEventForPath(pageWithEvents.getEvents());
                if (preferredEvent != null) {
                    ret.add(preferredEvent);
                }
            }
        }
        if (!hasResolvedCurrentPage && !TextUtils.isEmpty(currentPageId)) {
            // Uses the page id as the session id when no session id is set.
            String currentSessionId = TextUtils.isEmpty(currentPageSessionId) ? currentPageId : currentPageSessionId;
            ret.add(createPageElement(currentPageId, currentSessionId, ""));
        }
        return ret;
    }

    public String getRefPathJson() {
        return getRefPathJson(false);
    }

    public String getRefPathJson(boolean includeLastEvent) {
        return GSON.toJson(getRefPath(includeLastEvent));
    }

    /**
     * Returns a copy, so changes made by the caller do not reach the cached entry; an empty or
     * unknown uniqId gives null.
     */
    public EventCustom getCustomEventByUniqId(String uniqId) {
        if (TextUtils.isEmpty(uniqId)) {
            return null;
        }
        EventCustom cachedEvent;
        // Locks the map itself, which is the monitor the synchronizedMap wrapper also uses, so
        // this read and cacheCustomEvent's put do not interleave.
        synchronized (customEventCache) {
            cachedEvent = customEventCache.get(uniqId);
        }
        return copyEventCustom(cachedEvent);
    }

    public List<PageWithEvents> getPagePath() {
        // Shallow copy: the list is new, but its entries and their event lists are shared with
        // pagePath.
        return new ArrayList<>(pagePath);
    }

    /**
     * Any type other than 2001 (page view) or 2003 (stay) counts as a click, including null.
     */
    public boolean isClickEventType(String eventType) {
        return !TextUtils.equals(eventType, "2001")
                && !TextUtils.equals(eventType, "2003");
    }

    /**
     * Returns "" when there is no current page, the current page id when no event is recorded for
     * it, and otherwise "<currentPageId>><page id of last event>".
     */
    public String getCurrentRef() {
        if (currentPageId == null) {
            return "";
        }
        PageWithEvents currentPage = getCurrentPageWithEvents();
        if (currentPage == null) {
            return currentPageId;
        }
        RefPathElement lastEvent = getLastEvent(currentPage.getEvents());
        if (lastEvent == null) {
            return currentPageId;
        } else {
            return currentPageId + ">" + lastEvent.getPageId();
        }
    }

    /**
     * Renames the current page. The session id is rebuilt with the same resume time, so "tmp_1000"
     * becomes "real_1000" once a resume has happened.
     */
    public void replaceCurrentPageId(String fromPageId, String toPageId) {
        if (TextUtils.isEmpty(toPageId)) {
            return;
        }
        currentPageId = toPageId;
        if (pageResumeTimeMs > 0) {
            currentPageSessionId = toPageId + "_" + pageResumeTimeMs;
        }
        if (TextUtils.isEmpty(fromPageId) || pagePath.isEmpty()) {
            return;
        }
        int lastIndex = pagePath.size() - 1;
        PageWithEvents lastPage = pagePath.get(lastIndex);
        // The path is rewritten only when its tail carries fromPageId; the new entry keeps the old
        // uniqId, the owner token and the same events list.
        if (!fromPageId.equals(lastPage.getPageId())) {
            return;
        }
        String newSessionId = TextUtils.isEmpty(currentPageSessionId) ? lastPage.getSessionId() : currentPageSessionId;
        pagePath.set(lastIndex, new PageWithEvents(toPageId, newSessionId, lastPage.getUniqId(), lastPage.getOwnerToken(), lastPage.getEvents()));
        logRecordedPagePath();
    }

    /**
     * Fills any missing values from the current page. Only a null page id, not an empty one, falls
     * back to currentPageId.
     */
    private void recordAutoPv(EventCustom eventCustom) {
        String newPageId = eventCustom.getPageId();
        if (newPageId == null) {
            newPageId = currentPageId != null ? currentPageId : "";
        }

        String newSessionId = eventCustom.getSessionId();
        if (TextUtils.isEmpty(newSessionId)) {
            newSessionId = !TextUtils.isEmpty(currentPageSessionId) ? currentPageSessionId : newPageId;
        }

        String newUniqId = eventCustom.getUniqId();
        if (TextUtils.isEmpty(newUniqId)) {
            newUniqId = "";
        }

        // Without a current owner token the entry gets "session:<sessionId>", so entries made
        // without a pageRef still carry a non-empty token.
        String newOwnerToken = !TextUtils.isEmpty(currentPageOwnerToken)
                ? currentPageOwnerToken
                : "session:" + newSessionId;

        if (!pagePath.isEmpty()) {
            int lastIndex = pagePath.size() - 1;
            PageWithEvents lastPage = pagePath.get(lastIndex);
            // Another page view for the same instance and page id replaces the tail with a fresh
            // entry, which drops its recorded events.
            if (TextUtils.equals(newOwnerToken, lastPage.getOwnerToken()) && TextUtils.equals(newPageId, lastPage.getPageId())) {
                pagePath.set(lastIndex, new PageWithEvents(newPageId, newSessionId, newUniqId, newOwnerToken, new ArrayList<RefPathElement>()));
            } else {
                int ownerIndex = findPageIndexByOwnerTokenAndPageId(newOwnerToken, newPageId);
                // Back navigation to an instance further down the path removes every entry after
                // it and resets it; for example, [A, B, C] with a page view for A's instance
                // becomes [A].
                if (ownerIndex >= 0) {
                    while (pagePath.size() - 1 > ownerIndex) {
                        pagePath.remove(pagePath.size() - 1);
                    }
                    pagePath.set(ownerIndex, new PageWithEvents(newPageId, newSessionId, newUniqId, newOwnerToken, new ArrayList<RefPathElement>()));
                } else {
                    // Several live instances share this page id: treat it as a new page
                    if (getAlivePageIdCount(newPageId) > 1) {
                        // The page is appended without rewinding, because a rewind by page id
                        // could land on a different live instance.
                        pagePath.add(new PageWithEvents(newPageId, newSessionId, newUniqId, newOwnerToken, new ArrayList<RefPathElement>()));
                        trimPagePath();
                        logRecordedPagePath();
                        return;
                    }
                    // Otherwise the match is by page id alone, nearest the tail, and the path
                    // rewinds the same way.
                    int scanIndex = findPageIndexByPageId(newPageId);
                    if (scanIndex >= 0) {
                        while (pagePath.size() - 1 > scanIndex) {
                            pagePath.remove(pagePath.size() - 1);
                        }
                        pagePath.set(scanIndex, new PageWithEvents(newPageId, newSessionId, newUniqId, newOwnerToken, new ArrayList<RefPathElement>()));
                    } else {
                        // A page not yet in the path is appended, and the oldest entries are
                        // trimmed past 20.
                        pagePath.add(new PageWithEvents(newPageId, newSessionId, newUniqId, newOwnerToken, new ArrayList<RefPathElement>()));
                        trimPagePath();
                    }
                }
            }
        } else {
            pagePath.add(new PageWithEvents(newPageId, newSessionId, newUniqId, newOwnerToken, new ArrayList<RefPathElement>()));
            trimPagePath();
        }
        logRecordedPagePath();
    }

    /**
     * A null id counts as excluded; the check is case-insensitive, so "Page_Expose" is excluded.
     */
    private boolean isExcludeKey(String eventId) {
        if (eventId == null) {
            return true;
        }
        String eventIdLower = eventId.toLowerCase(Locale.ROOT);
        return eventIdLower.contains("visit") ||eventIdLower.contains("expose");
    }

    /**
     * Looks only at the tail. When both owner tokens are non-empty it compares tokens, and
     * otherwise it compares page ids; null means the tail belongs to another page.
     */
    private PageWithEvents getCurrentPageWithEvents() {
        if (currentPageId == null) {
            return null;
        }
        if (pagePath.isEmpty()) {
            return null;
        }
        PageWithEvents lastPage = pagePath.get(pagePath.size() - 1);
        if (!TextUtils.isEmpty(currentPageOwnerToken) && !TextUtils.isEmpty(lastPage.getOwnerToken())) {
            return currentPageOwnerToken.equals(lastPage.getOwnerToken()) ? lastPage : null;
        }
        return currentPageId.equals(lastPage.getPageId()) ? lastPage : null;
    }

    /**
     * The same tail-matching rule as getCurrentPageWithEvents, applied to a given index of the
     * path.
     */
    private boolean isCurrentTailPage(int pageIndex, int pageCount, PageWithEvents pageWithEvents) {
        if (pageIndex != pageCount - 1) {
            return false;
        }
        if (!TextUtils.isEmpty(currentPageOwnerToken) && !TextUtils.isEmpty(pageWithEvents.getOwnerToken())) {
            return currentPageOwnerToken.equals(pageWithEvents.getOwnerToken());
        }
        return currentPageId != null && currentPageId.equals(pageWithEvents.getPageId());
    }

    /**
     * Returns null for an empty list; callers must pass a non-null list.
     */
    private RefPathElement getLastEvent(List<RefPathElement> currentPageEventList) {
        if (currentPageEventList.isEmpty()) {
            return null;
        }
        return currentPageEventList.get(currentPageEventList.size() - 1);
    }

    /**
     * Returns the last event if it is a click; otherwise it scans backwards for the nearest click
     * and falls back to the last event when there is none.
     */
    private RefPathElement getPreferredEventForPath(List<RefPathElement> currentPageEventList) {
        RefPathElement lastEvent = getLastEvent(currentPageEventList);
        if (lastEvent == null) {
            return null;
        }
        if (isClickRefPathEvent(lastEvent)) {
            return lastEvent;
        }
        for (int i = currentPageEventList.size() - 1; i >= 0; --i) {
            RefPathElement candidate = currentPageEventList.get(i);
            if (isClickRefPathEvent(candidate)) {
                return candidate;
            }
        }
        return lastEvent;
    }

    private boolean isClickRefPathEvent(RefPathElement refPathElement) {
        return refPathElement != null && isClickEventType(refPathElement.getEventType());
    }

    /**
     * Takes the entry just before the current page. When the current page is not in the path, it
     * takes the tail. It returns null when the path is empty or the current page is the first
     * entry.
     */
    private RefPathElement getPreviousRefElement() {
        int pathSize =  pagePath.size();
        if (pathSize == 0) {
            return null;
        }
        int currentPageIndex = findCurrentPageIndexInPath();
        int previousIndex = currentPageIndex >= 0 ? currentPageIndex - 1 : pathSize - 1;
        if (previousIndex < 0) {
            return null;
        }
        PageWithEvents previousPage = pagePath.get(previousIndex);
        return createPageElement(previousPage.getPageId(), previousPage.getSessionId(), previousPage.getUniqId());
    }

    /**
     * A page already in the path (a return to it) reuses its saved ref, or else the entry before
     * it. A new page takes the last paused page if its id differs, for example A paused and then
     * new page B resumed gives A, and otherwise falls back to the entry before the current page.
     */
    private RefPathElement resolveIncomingPreviousRef(String pageId, String ownerToken) {
        int existingPageIndex = findExistingPageIndex(pageId, ownerToken);
        if (existingPageIndex >= 0) {
            RefPathElement savedRef = getStoredPagePreviousRef(pageId, ownerToken);
            return savedRef != null ? savedRef : getPagePreviousRefByIndex(existingPageIndex);
        }
        if (lastExitedPageRef != null && !TextUtils.equals(lastExitedPageRef.getPageId(), pageId)) {
            return lastExitedPageRef;
        }
        return getPreviousRefElement();
    }

    /**
     * Prefers the exact instance, then any entry with the page id, searching from the tail in both
     * cases.
     */
    private int findExistingPageIndex(String pageId, String ownerToken) {
        int scopedPageIndex = findPageIndexByOwnerTokenAndPageId(ownerToken, pageId);
        if (scopedPageIndex >= 0) {
            return scopedPageIndex;
        }
        return findPageIndexByPageId(pageId);
    }

    /**
     * Returns null for the first entry or an index outside the path.
     */
    private RefPathElement getPagePreviousRefByIndex(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pagePath.size()) {
            return null;
        }
        int previousIndex = pageIndex - 1;
        if (previousIndex < 0) {
            return null;
        }
        PageWithEvents previousPage = pagePath.get(previousIndex);
        return createPageElement(previousPage.getPageId(), previousPage.getSessionId(), previousPage.getUniqId());
    }

    /**
     * Previous refs saved at resume, keyed by "<ownerToken>|<pageId>".
     */
    private final Map<String, RefPathElement> pagePreviousRefByInstance = new HashMap<>();
    /**
     * Keyed by page id alone, so instances sharing an id share one slot, and the last save wins.
     */
    private final Map<String, RefPathElement> pagePreviousRefByPageId = new HashMap<>();
    /**
     * The previous ref resolved for the page resumed last; it is cleared when the current page is
     * destroyed.
     */
    private RefPathElement currentPagePreviousRef;

    /**
     * A null ref removes the entries for this page instead of storing null; an empty instance key
     * skips the instance map.
     */
    private void savePagePreviousRef(String pageId, String ownerToken, RefPathElement previousRef) {
        if (TextUtils.isEmpty(pageId)) {
            return;
        }
        String instanceKey = buildPageInstanceKey(pageId, ownerToken);
        if (previousRef == null) {
            if (!TextUtils.isEmpty(instanceKey)) {
                pagePreviousRefByInstance.remove(instanceKey);
            }
            pagePreviousRefByPageId.remove(pageId);
            return;
        }
        if (!TextUtils.isEmpty(instanceKey)) {
            pagePreviousRefByInstance.put(instanceKey, previousRef);
        }
        pagePreviousRefByPageId.put(pageId, previousRef);
    }

    /**
     * The instance slot wins, and the page id slot is used only when the instance slot is empty or
     * missing.
     */
    private RefPathElement getStoredPagePreviousRef(String pageId, String ownerToken) {
        String instanceKey = buildPageInstanceKey(pageId, ownerToken);
        if (!TextUtils.isEmpty(instanceKey)) {
            RefPathElement ref = pagePreviousRefByInstance.get(instanceKey);
            if (ref != null) {
                return ref;
            }
        }
        return TextUtils.isEmpty(pageId) ? null : pagePreviousRefByPageId.get(pageId);
    }

    private void removePagePreviousRef(String pageId, String ownerToken) {
        String instanceKey = buildPageInstanceKey(pageId, ownerToken);
        if (!TextUtils.isEmpty(instanceKey)) {
            pagePreviousRefByInstance.remove(instanceKey);
        }
        // The page id slot is kept while another path entry with the same id is still present.
        if (!TextUtils.isEmpty(pageId) && findPageIndexByPageId(pageId) < 0) {
            pagePreviousRefByPageId.remove(pageId);
        }
    }

    /**
     * Returns "" when either part is empty, and callers treat that as having no instance key.
     */
    private String buildPageInstanceKey(String pageId, String ownerToken) {
        if (TextUtils.isEmpty(pageId) || TextUtils.isEmpty(ownerToken)) {
            return "";
        }
        return ownerToken + "|" + pageId;
    }

    /**
     * Uses the path entry of the current page if there is one; otherwise it builds an element from
     * the current fields, or returns null when there is no current page id.
     */
    private RefPathElement getCurrentPageRefElement() {
        int currentPageIndex = findCurrentPageIndexInPath();
        if (currentPageIndex >= 0) {
            PageWithEvents currentPage = pagePath.get(currentPageIndex);
            return createPageElement(currentPage.getPageId(), currentPage.getSessionId(), currentPage.getUniqId());
        }
        if (TextUtils.isEmpty(currentPageId)) {
            return null;
        }
        String currentSessionId = TextUtils.isEmpty(currentPageSessionId) ? currentPageId : currentPageSessionId;
        return createPageElement(currentPageId, currentSessionId, "");
    }

    /**
     * Page elements are auto_pv events of type 2001, so isClickEventType treats them as
     * non-clicks.
     */
    private RefPathElement createPageElement(String pageId, String sessionId, String uniqId) {
        EventCustom pageEvent = new EventCustom();
        pageEvent.setPageId(pageId);
        pageEvent.setSessionId(sessionId);
        pageEvent.setUniqId(uniqId);
        pageEvent.setEventId("auto_pv");
        pageEvent.setEventType("2001");
        return new RefPathElement(pageEvent);
    }

    private void trimPagePath() {
        // Removes from the front, so the most recent 20 pages survive.
        while (pagePath.size() > MAX_PAGE_PATH_SIZE) {
            pagePath.remove(0);
        }
    }

    /**
     * Matches the owner token first and then the page id, both nearest the tail, and returns -1
     * when neither matches.
     */
    private int findCurrentPageIndexInPath() {
        if (!TextUtils.isEmpty(currentPageOwnerToken)) {
            int ownerIndex = findPageIndexByOwnerToken(currentPageOwnerToken);
            if (ownerIndex >= 0) {
                return ownerIndex;
            }
        }
        if (!TextUtils.isEmpty(currentPageId)) {
            for (int i = pagePath.size() - 1; i >= 0; --i) {
                if (currentPageId.equals(pagePath.get(i).getPageId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * With a token, this removes every entry carrying it, whatever its page id. Only when none
     * match does it remove the single newest entry with the page id; pageId must not be null.
     */
    private boolean removePageFromPath(String pageId, String ownerToken) {
        if (!TextUtils.isEmpty(ownerToken)) {
            boolean removed = false;
            for (int i = pagePath.size() - 1; i >= 0; --i) {
                if (ownerToken.equals(pagePath.get(i).getOwnerToken())) {
                    pagePath.remove(i);
                    removed = true;
                }
            }
            if (removed) {
                return true;
            }
        }

        for (int i = pagePath.size() - 1; i >= 0; --i) {
            if (pageId.equals(pagePath.get(i).getPageId())) {
                pagePath.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Searches from the tail so the newest match wins, and returns -1 for an empty token or no
     * match.
     */
    private int findPageIndexByOwnerToken(String ownerToken) {
        if (TextUtils.isEmpty(ownerToken)) {
            return -1;
        }
        for (int i = pagePath.size() - 1; i >= 0; --i) {
            if (ownerToken.equals(pagePath.get(i).getOwnerToken())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both values must match the same entry; an empty token or page id returns -1 at once.
     */
    private int findPageIndexByOwnerTokenAndPageId(String ownerToken, String pageId) {
        if (TextUtils.isEmpty(ownerToken) || TextUtils.isEmpty(pageId)) {
            return -1;
        }
        for (int i = pagePath.size() - 1; i >= 0; --i) {
            PageWithEvents page = pagePath.get(i);
            if (ownerToken.equals(page.getOwnerToken()) && pageId.equals(page.getPageId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches from the tail so the newest match wins, and returns -1 for an empty id or no match.
     */
    private int findPageIndexByPageId(String pageId) {
        if (TextUtils.isEmpty(pageId)) {
            return -1;
        }
        for (int i = pagePath.size() - 1; i >= 0; --i) {
            if (pageId.equals(pagePath.get(i).getPageId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each alive entry may hold comma-separated ids, and each trimmed id that equals pageId is
     * counted; for example, entries "home, detail" and "detail" give 2 for "detail".
     */
    private int getAlivePageIdCount(String pageId) {
        if (TextUtils.isEmpty(pageId)) {
            return 0;
        }
        int count = 0;
        for (String alivePageId : PageIdTracker.getInstance().getAlivePageIds()) {
            if (TextUtils.isEmpty(alivePageId)) {
                continue;
            }
            String[] splitPageIds = alivePageId.split(",");
            for (String splitPageId : splitPageIds) {
                if (pageId.equals(splitPageId == null ? null : splitPageId.trim())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Empty uniqIds never count as equal, so events without one are never treated as repeats.
     */
    private boolean isSameUniqEvent(RefPathElement lhs, RefPathElement rhs) {
        if (lhs == null || rhs == null) {
            return false;
        }
        String lhsUniqId = lhs.getUniqId();
        String rhsUniqId = rhs.getUniqId();
        if (TextUtils.isEmpty(lhsUniqId) || TextUtils.isEmpty(rhsUniqId)) {
            return false;
        }
        return TextUtils.equals(lhsUniqId, rhsUniqId);
    }

    /**
     * Stores a copy keyed by uniqId, so later changes to the caller's object do not reach the
     * cache; events without a uniqId are not cached.
     */
    private void cacheCustomEvent(EventCustom eventCustom) {
        if (eventCustom == null || TextUtils.isEmpty(eventCustom.getUniqId())) {
            return;
        }
        EventCustom cachedEvent = copyEventCustom(eventCustom);
        if (cachedEvent == null) {
            return;
        }
        synchronized (customEventCache) {
            customEventCache.put(eventCustom.getUniqId(), cachedEvent);
        }
    }

    /**
     * Copies field by field; the parameter map is copied into a new HashMap, so adding or removing
     * keys on the copy leaves the source unchanged.
     */
    private EventCustom copyEventCustom(EventCustom source) {
        if (source == null) {
            return null;
        }
        EventCustom target = new EventCustom();
        target.setEventTypeName(source.getEventTypeName());
        target.setAppId(source.getAppId());
        target.setTenantId(source.getTenantId());
        target.setDeviceId(source.getDeviceId());
        target.setAppVersion(source.getAppVersion());
        target.setAppChannel(source.getAppChannel());
        target.setAppPlatform(source.getAppPlatform());
        target.setTriggerTime(source.getTriggerTime());
        target.setUniqId(source.getUniqId());
        target.setUserId(source.getUserId());
        target.setCreatedAtMs(source.getCreatedAtMs());
        target.setEventId(source.getEventId());
        target.setEventType(source.getEventType());
        target.setEventDurationSecs(source.getEventDurationSecs());
        target.setResouceId(source.getResouceId());
        target.setResouceName(source.getResouceName());
        target.setEventSource(source.getEventSource());
        target.setRef(source.getRef());
        target.setPageId(source.getPageId());
        target.setSessionId(source.getSessionId());
        target.setEndAtMs(source.getEndAtMs());
        target.setOccuredTimes(source.getOccuredTimes());
        if (source.getParamKeyValueMap() != null) {
            target.setParamKeyValueMap(new HashMap<>(source.getParamKeyValueMap()));
        } else {
            target.setParamKeyValueMap(null);
        }
        return target;
    }

    // Identifies a concrete page instance by class name and identity hash
    private String buildOwnerToken(Object pageRef) {
        // A null pageRef gives an empty token, which turns off instance matching for that call.
        if (pageRef == null) {
            return "";
        }
        return pageRef.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(pageRef));
    }
}
