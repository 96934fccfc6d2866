// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

import java.util.UUID;

/** A video is served from its own file; sizes are measured when the message is created. */
public class V2TIMVideoElem {
    private final String videoUUID = UUID.randomUUID().toString();
    private final String videoPath;
    private final int duration;
    private final String snapshotPath;
    private final int videoSize;
    private final int snapshotWidth;
    private final int snapshotHeight;

    V2TIMVideoElem(String videoPath, int duration, String snapshotPath) {
        this.videoPath = InMemoryIMServer.s(videoPath);
        this.duration = duration;
        this.snapshotPath = InMemoryIMServer.s(snapshotPath);
        videoSize = InMemoryIMServer.sizeOf(videoPath);
        int[] bounds = InMemoryIMServer.imageBounds(snapshotPath);
        snapshotWidth = bounds[0];
        snapshotHeight = bounds[1];
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getSnapshotPath() {
        return snapshotPath;
    }

    public String getVideoUUID() {
        return videoUUID;
    }

    public int getSnapshotWidth() {
        return snapshotWidth;
    }

    public int getSnapshotHeight() {
        return snapshotHeight;
    }

    public int getVideoSize() {
        return videoSize;
    }

    /** Seconds. */
    public int getDuration() {
        return duration;
    }

    /**
     * This stub calls back at once on the caller's thread with a URL built from the local file.
     * The Tencent IM SDK instead gets the download URL from its server.
     */
    public void getVideoUrl(V2TIMValueCallback<String> callback) {
        callback.onSuccess(InMemoryIMServer.urlOf(videoPath));
    }

    public void getSnapshotUrl(V2TIMValueCallback<String> callback) {
        callback.onSuccess(InMemoryIMServer.urlOf(snapshotPath));
    }
}
