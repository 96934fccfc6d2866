// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

public class V2TIMFileElem {
    private final String path;
    private final String fileName;
    private final int fileSize;

    V2TIMFileElem(String path, String fileName) {
        this.path = InMemoryIMServer.s(path);
        this.fileName = InMemoryIMServer.s(fileName);
        fileSize = InMemoryIMServer.sizeOf(path);
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    /**
     * Calls back at once, before returning, unlike the SDK, which fetches the URL asynchronously.
     */
    public void getUrl(V2TIMValueCallback<String> callback) {
        callback.onSuccess(InMemoryIMServer.urlOf(path));
    }
}
