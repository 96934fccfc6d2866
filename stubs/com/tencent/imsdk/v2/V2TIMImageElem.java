// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** An image is served from its own file: one original, measured when the message is created. */
public class V2TIMImageElem {
    public static final int V2TIM_IMAGE_TYPE_ORIGIN = 0;
    public static final int V2TIM_IMAGE_TYPE_THUMB = 1;
    public static final int V2TIM_IMAGE_TYPE_LARGE = 2;

    private final String path;
    private final List<V2TIMImage> imageList;

    V2TIMImageElem(String path) {
        this.path = InMemoryIMServer.s(path);
        int[] bounds = InMemoryIMServer.imageBounds(path);
        // Only one ORIGIN entry is built, unlike the Tencent IM SDK, whose sent image also lists
        // THUMB and LARGE entries.
        imageList = Collections.singletonList(new V2TIMImage(V2TIM_IMAGE_TYPE_ORIGIN, InMemoryIMServer.urlOf(path),
            bounds[0], bounds[1], InMemoryIMServer.sizeOf(path)));
    }

    public String getPath() {
        return path;
    }

    public List<V2TIMImage> getImageList() {
        return imageList;
    }

    public static class V2TIMImage {
        private final String uuid = UUID.randomUUID().toString();
        private final int type;
        private final String url;
        private final int width;
        private final int height;
        private final int size;

        V2TIMImage(int type, String url, int width, int height, int size) {
            this.type = type;
            this.url = url;
            this.width = width;
            this.height = height;
            this.size = size;
        }

        public int getType() {
            return type;
        }

        public String getUUID() {
            return uuid;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getSize() {
            return size;
        }
    }
}
