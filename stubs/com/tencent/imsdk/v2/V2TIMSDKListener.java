// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

/** SDK events; the logged-in user's sig expired, and that user is now logged out. */
public abstract class V2TIMSDKListener {
    public void onUserSigExpired() {
    }
}
