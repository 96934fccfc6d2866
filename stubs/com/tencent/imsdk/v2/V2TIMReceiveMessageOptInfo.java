// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

/** A receive option: of one peer (getC2CReceiveMessageOpt) or of the whole account (getAllReceiveMessageOpt). */
public class V2TIMReceiveMessageOptInfo {
    private final String userID;
    private final int opt;

    V2TIMReceiveMessageOptInfo(String userID, int opt) {
        this.userID = userID;
        this.opt = opt;
    }

    public String getUserID() {
        return userID;
    }

    public int getC2CReceiveMessageOpt() {
        return opt;
    }

    public int getAllReceiveMessageOpt() {
        return opt;
    }

    /** No do-not-disturb window is kept: it starts at 0 and lasts 0 seconds. */
    public long getStartTimeStamp() {
        return 0L;
    }

    public long getDuration() {
        return 0L;
    }
}
