// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

/**
 * Messages that reach the logged-in user: new ones sent by others (group tips included, e.g. a
 * member joined or quit), and revocations done by others.
 */
public abstract class V2TIMAdvancedMsgListener {
    public void onRecvNewMessage(V2TIMMessage msg) {
    }

    public void onRecvMessageRevoked(String msgID) {
    }
}
