/*
 * Copies five identifying strings from an EventCustom into final fields, which never change after
 * construction and are read back through plain getters.
 */
package com.gartalix.sdk.acanalyticssdk.ref;

import com.gartalix.sdk.acanalyticssdk.event.EventCustom;

public final class RefPathElement {
    private final String pageId;
    private final String sessionId;
    private final String uniqId;
    private final String eventType;
    private final String eventId;

    /**
     * A null customEvent throws NullPointerException. Any null field becomes the empty string, so
     * the getters below never return null and callers need no null checks.
     */
    public RefPathElement(EventCustom customEvent) {
        this.pageId    = customEvent.getPageId()    != null ? customEvent.getPageId()    : "";
        this.sessionId = customEvent.getSessionId() != null ? customEvent.getSessionId() : "";
        this.uniqId    = customEvent.getUniqId()    != null ? customEvent.getUniqId()    : "";
        this.eventType = customEvent.getEventType() != null ? customEvent.getEventType() : "";
        this.eventId   = customEvent.getEventId()   != null ? customEvent.getEventId()   : "";
    }

    public String getPageId()    { return pageId; }
    public String getSessionId() { return sessionId; }
    public String getUniqId()    { return uniqId; }
    public String getEventType() { return eventType; }
    public String getEventId()   { return eventId; }
}
