package com.gartalix.sdk.acanalyticssdk.page;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 给 Activity / Fragment / RN 页面打 PageId 注解。
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PageId {
    /**
     * PageIdReader skips an empty value and keeps searching the superclasses, so an empty value
     * does not count as a page id.
     */
    String value();
}
