package com.gartalix.sdk.acanalyticssdk.encryption;

import java.io.UnsupportedEncodingException;

/**
 * 数据加解密
 * RC4 keyed by the UTF-8 bytes of the key. RC4 XORs the data with a key stream, so the same call
 * both encrypts and decrypts: os_decrypt(os_decrypt(d, n, k), n, k) equals the first n bytes of d.
 */
public class PEncryption {

    /**
     * Transforms the first len bytes of data; the result has length len and data is left
     * unchanged.
     *
     * @param data 待处理数据
     * @param len  处理长度，0 到 data.length
     * @param key  密钥，不可为空
     * @throws IllegalArgumentException for null data, a len out of range or an empty key
     */
    public static byte[] os_decrypt(byte[] data, int len, String key) {
        if (data == null) {
            throw new IllegalArgumentException("os_decrypt: data is null");
        }
        if (len < 0 || len > data.length) {
            throw new IllegalArgumentException("os_decrypt: len " + len + " out of range");
        }
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("os_decrypt: key is empty");
        }
        byte[] keyBytes;
        try {
            keyBytes = key.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            keyBytes = key.getBytes();
        }

        // Key-scheduling algorithm
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + s[i] + (keyBytes[i % keyBytes.length] & 0xFF)) & 0xFF;
            int tmp = s[i];
            s[i] = s[j];
            s[j] = tmp;
        }

        // Pseudo-random generation, XORed with the data
        byte[] out = new byte[len];
        int i = 0;
        j = 0;
        for (int n = 0; n < len; n++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int tmp = s[i];
            s[i] = s[j];
            s[j] = tmp;
            int k = s[(s[i] + s[j]) & 0xFF];
            out[n] = (byte) (data[n] ^ k);
        }
        return out;
    }
}
