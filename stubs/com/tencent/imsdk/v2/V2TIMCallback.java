// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

/** Result of a call that returns nothing; exactly one method is called, once. */
public interface V2TIMCallback {
    void onSuccess();

    void onError(int code, String desc);
}
