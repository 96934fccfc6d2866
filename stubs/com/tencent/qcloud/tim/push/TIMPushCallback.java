// Stand-in for the Tencent TIMPush SDK (com.tencent.qcloud.tim.push), which no registry serves.
package com.tencent.qcloud.tim.push;

/** Result of a push call; exactly one method is called, once. */
public abstract class TIMPushCallback<T> {
    public abstract void onSuccess(T data);

    public abstract void onError(int errCode, String errMsg, T data);
}
