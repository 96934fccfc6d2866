// Stand-in for the Aliyun device-risk SDK (net.security.device.api), which no registry serves.
package net.security.device.api;

public interface SecurityInitListener {
    /** 10000 on success. */
    void onInitFinish(int code);
}
