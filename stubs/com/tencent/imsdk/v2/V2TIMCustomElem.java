// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

public class V2TIMCustomElem {
    private final byte[] data;
    private final String description;

    V2TIMCustomElem(byte[] data, String description) {
        this.data = data == null ? new byte[0] : data.clone();
        this.description = InMemoryIMServer.s(description);
    }

    public byte[] getData() {
        return data.clone();
    }

    public String getDescription() {
        return description;
    }
}
