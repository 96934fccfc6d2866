/*
 * Shared string constants: field keys for page id and duration, two automatic event labels, and
 * the type code paired with each label.
 */
package com.gartalix.sdk.acanalyticssdk.ref;

public final class RefDigConstants {
    public static final String AUTO_REF_KEY_PAGE_ID  = "pageId";
    public static final String AUTO_REF_KEY_DURATION = "duration";
    public static final String AUTO_REF_KEY_PV       = "auto_pv";
    public static final String AUTO_REF_KEY_STAY     = "auto_stay";
    public static final String AUTO_REF_EVENT_TYPE_PV   = "2001";
    public static final String AUTO_REF_EVENT_TYPE_STAY = "2003";

    private RefDigConstants() {
    }
}
