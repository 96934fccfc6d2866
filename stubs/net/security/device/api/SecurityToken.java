// Stand-in for the Aliyun device-risk SDK (net.security.device.api), which no registry serves.
package net.security.device.api;

/** code 10000 with the token, or another code with no token. */
public class SecurityToken {
    public final int code;
    public final String token;

    SecurityToken(int code, String token) {
        this.code = code;
        this.token = token;
    }
}
