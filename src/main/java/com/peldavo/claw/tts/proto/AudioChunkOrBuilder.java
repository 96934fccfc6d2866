package com.peldavo.claw.tts.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read view shared by AudioChunk and its Builder, so callers can inspect fields before build().
 * Unset fields read as defaults: empty audio data, zero numbers, false for isLast and an empty
 * session ID, never null. getSessionIdBytes encodes the stored string as UTF-8 anew on each call.
 */
public interface AudioChunkOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <pre>
     * 音频数据
     * </pre>
     * <p>
     * <code>bytes audio_data = 1;</code>
     *
     * @return The audioData.
     */
    ByteString getAudioData();

    /**
     * <pre>
     * 采样率
     * </pre>
     * <p>
     * <code>int32 sample_rate = 2;</code>
     *
     * @return The sampleRate.
     */
    int getSampleRate();

    /**
     * <pre>
     * 通道数
     * </pre>
     * <p>
     * <code>int32 channels = 3;</code>
     *
     * @return The channels.
     */
    int getChannels();

    /**
     * <pre>
     * 帧时长
     * </pre>
     * <p>
     * <code>int32 frame_duration_ms = 4;</code>
     *
     * @return The frameDurationMs.
     */
    int getFrameDurationMs();

    /**
     * <pre>
     * 块索引
     * </pre>
     * <p>
     * <code>int32 chunk_index = 5;</code>
     *
     * @return The chunkIndex.
     */
    int getChunkIndex();

    /**
     * <pre>
     * 是否为当前 session 的最后一块
     * </pre>
     * <p>
     * <code>bool is_last = 6;</code>
     *
     * @return The isLast.
     */
    boolean getIsLast();

    /**
     * <pre>
     * 音频时长（毫秒）
     * </pre>
     * <p>
     * <code>float audio_duration_ms = 7;</code>
     *
     * @return The audioDurationMs.
     */
    float getAudioDurationMs();

    /**
     * <pre>
     * 会话 ID
     * </pre>
     * <p>
     * <code>string session_id = 8;</code>
     *
     * @return The sessionId.
     */
    String getSessionId();

    /**
     * <pre>
     * 会话 ID
     * </pre>
     * <p>
     * <code>string session_id = 8;</code>
     *
     * @return The bytes for sessionId.
     */
    ByteString
    getSessionIdBytes();
}
