// Stand-in for the Tencent TIMPush SDK (com.tencent.qcloud.tim.push), which no registry serves.
package com.tencent.qcloud.tim.push;

/** A push: its id, the notification's title and text, and ext, the JSON payload the app routes by. */
public class TIMPushMessage {
    private final String messageID;
    private final String title;
    private final String desc;
    private final String ext;

    public TIMPushMessage(String messageID, String title, String desc, String ext) {
        this.messageID = messageID;
        this.title = title;
        this.desc = desc;
        this.ext = ext;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getExt() {
        return ext;
    }
}
