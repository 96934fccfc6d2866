package com.gartalix.sdk.acanalyticssdk.analytics;

/**
 * 统计SDK常量定义
 * AnalyticsUtility implements this interface, but no constant is read from it at present, so it
 * is kept empty.
 */
public interface AnalyticsConstants {
}
