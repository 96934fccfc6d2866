/*
 * Resolves a page id for any object by trying, in order, a runtime override held in a weak map, a
 * non-empty PageId annotation on its class or the nearest superclass, and finally the class's
 * simple name. setPageIdOverride writes the map and getPageId reads it, both under a lock on the
 * map.
 */
package com.gartalix.sdk.acanalyticssdk.page;

import java.util.WeakHashMap;

/**
 * 统一返回当前页面页面标识：
 * 1) 运行时覆盖（弱引用标签）；
 * 2) 注解；
 * 3) 父类注解；
 * 4) 类名兜底。
 */
public final class PageIdReader {
    private PageIdReader() {
    }

    // 运行时覆盖：Activity -> 跳转页面标识覆盖
    // 仅保存弱引用，避免替对象强引用
    private static final WeakHashMap<Object, String> pageIdOverrideStore = new WeakHashMap<>();

    /**
     * 设置某个 Activity 的运行时页面标识覆盖。
     * 传 null 或空串表示取消覆盖。
     *
     * @param activity 需要设置的 Activity（也允许传 Fragment，用于扩展统一处理）
     * @param override 目标页面标识
     */
    public static void setPageIdOverride(Object activity, String override) {
        if (activity == null) {
            return;
        }
        synchronized (pageIdOverrideStore) {
            if (override == null || override.isEmpty()) {
                pageIdOverrideStore.remove(activity);
            } else {
                pageIdOverrideStore.put(activity, override);
            }
        }
    }

    /**
     * 获取页面标识
     *
     * @param obj Activity / Fragment / 自定义对象
     * @return 页面标识字符串
     */
    public static String getPageId(Object obj) {
        if (obj == null) {
            return null;
        }

        synchronized (pageIdOverrideStore) {
            String runtimeOverride = pageIdOverrideStore.get(obj);
            if (runtimeOverride != null && !runtimeOverride.isEmpty()) {
                return runtimeOverride;
            }
        }

        Class<?> c = obj.getClass();
        // PageId is not marked inherited, so superclasses are walked by hand: an empty value is
        // skipped and the search continues upward, e.g. a subclass of a class annotated "x" yields
        // "x".
        while (c != null && c != Object.class) {

            PageId pg = c.getAnnotation(PageId.class);
            if (pg != null) {
                String value = pg.value();
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }

            // 继续向父类查找
            c = c.getSuperclass();
        }

        return obj.getClass().getSimpleName();
    }
}
