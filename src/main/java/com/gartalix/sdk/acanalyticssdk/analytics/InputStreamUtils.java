package com.gartalix.sdk.acanalyticssdk.analytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 输入流工具类
 */
public class InputStreamUtils {

    private final static int BUFFER_SIZE = 4096;

    /**
     * Reads the stream to its end and decodes it with the given charset ("UTF-8" when charset is
     * null or empty). The stream is not closed; that is left to the caller.
     *
     * @param in      输入流，不可为Null
     * @param charset 字符集，例如 "UTF-8"
     * @return 流中的全部文本
     */
    public static String InputStreamTOString(InputStream in, String charset) throws Exception {
        if (in == null) {
            throw new IllegalArgumentException("InputStreamTOString: input stream is null");
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
            outStream.write(data, 0, count);
        }
        String cs = (charset == null || charset.length() == 0) ? "UTF-8" : charset;
        return new String(outStream.toByteArray(), cs);
    }
}
