// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

public class V2TIMSoundElem {
    private final String path;
    private final int duration;

    V2TIMSoundElem(String path, int duration) {
        this.path = InMemoryIMServer.s(path);
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    /** Seconds. */
    public int getDuration() {
        return duration;
    }

    /** Answers at once with the file's URL. */
    public void getUrl(V2TIMValueCallback<String> callback) {
        callback.onSuccess(InMemoryIMServer.urlOf(path));
    }

    /** There is no speech recognition behind this stand-in: the call always fails. */
    public void convertVoiceToText(V2TIMValueCallback<String> callback) {
        callback.onError(InMemoryIMServer.ERR_NOT_SUPPORTED, "voice to text is not available");
    }
}
