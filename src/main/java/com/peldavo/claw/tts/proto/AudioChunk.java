package com.peldavo.claw.tts.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * <pre>
 * 音频块
 * </pre>
 * <p>
 * Protobuf type {@code AudioChunk}
 */
public final class AudioChunk extends GeneratedMessageLite<AudioChunk, AudioChunk.Builder>
        implements AudioChunkOrBuilder {
    /**
     * <pre>
     * 音频数据
     * </pre>
     * <p>
     * <code>bytes audio_data = 1;</code>
     */
    public static final int AUDIO_DATA_FIELD_NUMBER = 1;
    /**
     * <pre>
     * 采样率
     * </pre>
     * <p>
     * <code>int32 sample_rate = 2;</code>
     */
    public static final int SAMPLE_RATE_FIELD_NUMBER = 2;
    /**
     * <pre>
     * 通道数
     * </pre>
     * <p>
     * <code>int32 channels = 3;</code>
     */
    public static final int CHANNELS_FIELD_NUMBER = 3;
    /**
     * <pre>
     * 帧时长
     * </pre>
     * <p>
     * <code>int32 frame_duration_ms = 4;</code>
     */
    public static final int FRAME_DURATION_MS_FIELD_NUMBER = 4;
    /**
     * <pre>
     * 块索引
     * </pre>
     * <p>
     * <code>int32 chunk_index = 5;</code>
     */
    public static final int CHUNK_INDEX_FIELD_NUMBER = 5;
    /**
     * <pre>
     * 是否为当前 session 的最后一块
     * </pre>
     * <p>
     * <code>bool is_last = 6;</code>
     */
    public static final int IS_LAST_FIELD_NUMBER = 6;
    /**
     * <pre>
     * 音频时长（毫秒）
     * </pre>
     * <p>
     * <code>float audio_duration_ms = 7;</code>
     */
    public static final int AUDIO_DURATION_MS_FIELD_NUMBER = 7;
    /**
     * <pre>
     * 会话 ID
     * </pre>
     * <p>
     * <code>string session_id = 8;</code>
     */
    public static final int SESSION_ID_FIELD_NUMBER = 8;
    private static final AudioChunk DEFAULT_INSTANCE;
    private static volatile Parser<AudioChunk> PARSER;

    static {
        DEFAULT_INSTANCE = new AudioChunk();
        GeneratedMessageLite.registerDefaultInstance(AudioChunk.class, DEFAULT_INSTANCE);
    }

    private ByteString audioData_ = ByteString.EMPTY;
    private int sampleRate_;
    private int channels_;
    private int frameDurationMs_;
    private int chunkIndex_;
    private boolean isLast_;
    private float audioDurationMs_;
    private String sessionId_ = "";

    private AudioChunk() {
    }

    /**
     * <pre>
     * 音频数据
     * </pre>
     * <p>
     * <code>bytes audio_data = 1;</code>
     *
     * @return The audioData.
     */
    @Override
    public ByteString getAudioData() {
        return audioData_;
    }

    /**
     * <pre>
     * 音频数据
     * </pre>
     * <p>
     * <code>bytes audio_data = 1;</code>
     *
     * @param value The audioData to set.
     */
    private void setAudioData(ByteString value) {
        value.getClass();

        audioData_ = value;
    }

    /**
     * <pre>
     * 音频数据
     * </pre>
     * <p>
     * <code>bytes audio_data = 1;</code>
     */
    private void clearAudioData() {

        audioData_ = getDefaultInstance().getAudioData();
    }

    /**
     * <pre>
     * 采样率
     * </pre>
     * <p>
     * <code>int32 sample_rate = 2;</code>
     *
     * @return The sampleRate.
     */
    @Override
    public int getSampleRate() {
        return sampleRate_;
    }

    /**
     * <pre>
     * 采样率
     * </pre>
     * <p>
     * <code>int32 sample_rate = 2;</code>
     *
     * @param value The sampleRate to set.
     */
    private void setSampleRate(int value) {

        sampleRate_ = value;
    }

    /**
     * <pre>
     * 采样率
     * </pre>
     * <p>
     * <code>int32 sample_rate = 2;</code>
     */
    private void clearSampleRate() {

        sampleRate_ = 0;
    }

    /**
     * <pre>
     * 通道数
     * </pre>
     * <p>
     * <code>int32 channels = 3;</code>
     *
     * @return The channels.
     */
    @Override
    public int getChannels() {
        return channels_;
    }

    /**
     * <pre>
     * 通道数
     * </pre>
     * <p>
     * <code>int32 channels = 3;</code>
     *
     * @param value The channels to set.
     */
    private void setChannels(int value) {

        channels_ = value;
    }

    /**
     * <pre>
     * 通道数
     * </pre>
     * <p>
     * <code>int32 channels = 3;</code>
     */
    private void clearChannels() {

        channels_ = 0;
    }

    /**
     * <pre>
     * 帧时长
     * </pre>
     * <p>
     * <code>int32 frame_duration_ms = 4;</code>
     *
     * @return The frameDurationMs.
     */
    @Override
    public int getFrameDurationMs() {
        return frameDurationMs_;
    }

    /**
     * <pre>
     * 帧时长
     * </pre>
     * <p>
     * <code>int32 frame_duration_ms = 4;</code>
     *
     * @param value The frameDurationMs to set.
     */
    private void setFrameDurationMs(int value) {

        frameDurationMs_ = value;
    }

    /**
     * <pre>
     * 帧时长
     * </pre>
     * <p>
     * <code>int32 frame_duration_ms = 4;</code>
     */
    private void clearFrameDurationMs() {

        frameDurationMs_ = 0;
    }

    /**
     * <pre>
     * 块索引
     * </pre>
     * <p>
     * <code>int32 chunk_index = 5;</code>
     *
     * @return The chunkIndex.
     */
    @Override
    public int getChunkIndex() {
        return chunkIndex_;
    }

    /**
     * <pre>
     * 块索引
     * </pre>
     * <p>
     * <code>int32 chunk_index = 5;</code>
     *
     * @param value The chunkIndex to set.
     */
    private void setChunkIndex(int value) {

        chunkIndex_ = value;
    }

    /**
     * <pre>
     * 块索引
     * </pre>
     * <p>
     * <code>int32 chunk_index = 5;</code>
     */
    private void clearChunkIndex() {

        chunkIndex_ = 0;
    }

    /**
     * <pre>
     * 是否为当前 session 的最后一块
     * </pre>
     * <p>
     * <code>bool is_last = 6;</code>
     *
     * @return The isLast.
     */
    @Override
    public boolean getIsLast() {
        return isLast_;
    }

    /**
     * <pre>
     * 是否为当前 session 的最后一块
     * </pre>
     * <p>
     * <code>bool is_last = 6;</code>
     *
     * @param value The isLast to set.
     */
    private void setIsLast(boolean value) {

        isLast_ = value;
    }

    /**
     * <pre>
     * 是否为当前 session 的最后一块
     * </pre>
     * <p>
     * <code>bool is_last = 6;</code>
     */
    private void clearIsLast() {

        isLast_ = false;
    }

    /**
     * <pre>
     * 音频时长（毫秒）
     * </pre>
     * <p>
     * <code>float audio_duration_ms = 7;</code>
     *
     * @return The audioDurationMs.
     */
    @Override
    public float getAudioDurationMs() {
        return audioDurationMs_;
    }

    /**
     * <pre>
     * 音频时长（毫秒）
     * </pre>
     * <p>
     * <code>float audio_duration_ms = 7;</code>
     *
     * @param value The audioDurationMs to set.
     */
    private void setAudioDurationMs(float value) {

        audioDurationMs_ = value;
    }

    /**
     * <pre>
     * 音频时长（毫秒）
     * </pre>
     * <p>
     * <code>float audio_duration_ms = 7;</code>
     */
    private void clearAudioDurationMs() {

        audioDurationMs_ = 0F;
    }

    /**
     * <pre>
     * 会话 ID
     * </pre>
     * <p>
     * <code>string session_id = 8;</code>
     *
     * @return The sessionId.
     */
    @Override
    public String getSessionId() {
        return sessionId_;
    }

    /**
     * <pre>
     * 会话 ID
     * </pre>
     * <p>
     * <code>string session_id = 8;</code>
     *
     * @return The bytes for sessionId.
     */
    @Override
    public ByteString getSessionIdBytes() {
        return ByteString.copyFromUtf8(sessionId_);
    }

    /**
     * <pre>
     * 会话 ID
     * </pre>
     * <p>
     * <code>string session_id = 8;</code>
     *
     * @param value The sessionId to set.
     */
    private void setSessionId(String value) {
        value.getClass();

        sessionId_ = value;
    }

    /**
     * <pre>
     * 会话 ID
     * </pre>
     * <p>
     * <code>string session_id = 8;</code>
     */
    private void clearSessionId() {

        sessionId_ = getDefaultInstance().getSessionId();
    }

    /**
     * <pre>
     * 会话 ID
     * </pre>
     * <p>
     * <code>string session_id = 8;</code>
     *
     * @param value The bytes for sessionId to set.
     */
    private void setSessionIdBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        sessionId_ = value.toStringUtf8();

    }

    public static AudioChunk parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static AudioChunk parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static AudioChunk parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static AudioChunk parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static AudioChunk parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static AudioChunk parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static AudioChunk parseFrom(InputStream input)
            throws IOException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static AudioChunk parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static AudioChunk parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static AudioChunk parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static AudioChunk parseFrom(
            CodedInputStream input)
            throws IOException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static AudioChunk parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static AudioChunk getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<AudioChunk> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static Builder newBuilder(AudioChunk prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * <pre>
     * 音频块
     * </pre>
     * <p>
     * Protobuf type {@code AudioChunk}
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<AudioChunk, Builder> implements
            AudioChunkOrBuilder {
        // Construct using com.peldavo.claw.tts.proto.AudioChunk.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <pre>
         * 音频数据
         * </pre>
         * <p>
         * <code>bytes audio_data = 1;</code>
         *
         * @return The audioData.
         */
        @Override
        public ByteString getAudioData() {
            return instance.getAudioData();
        }

        /**
         * <pre>
         * 音频数据
         * </pre>
         * <p>
         * <code>bytes audio_data = 1;</code>
         *
         * @param value The audioData to set.
         * @return This builder for chaining.
         */
        public Builder setAudioData(ByteString value) {
            copyOnWrite();
            instance.setAudioData(value);
            return this;
        }

        /**
         * <pre>
         * 音频数据
         * </pre>
         * <p>
         * <code>bytes audio_data = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearAudioData() {
            copyOnWrite();
            instance.clearAudioData();
            return this;
        }

        /**
         * <pre>
         * 采样率
         * </pre>
         * <p>
         * <code>int32 sample_rate = 2;</code>
         *
         * @return The sampleRate.
         */
        @Override
        public int getSampleRate() {
            return instance.getSampleRate();
        }

        /**
         * <pre>
         * 采样率
         * </pre>
         * <p>
         * <code>int32 sample_rate = 2;</code>
         *
         * @param value The sampleRate to set.
         * @return This builder for chaining.
         */
        public Builder setSampleRate(int value) {
            copyOnWrite();
            instance.setSampleRate(value);
            return this;
        }

        /**
         * <pre>
         * 采样率
         * </pre>
         * <p>
         * <code>int32 sample_rate = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearSampleRate() {
            copyOnWrite();
            instance.clearSampleRate();
            return this;
        }

        /**
         * <pre>
         * 通道数
         * </pre>
         * <p>
         * <code>int32 channels = 3;</code>
         *
         * @return The channels.
         */
        @Override
        public int getChannels() {
            return instance.getChannels();
        }

        /**
         * <pre>
         * 通道数
         * </pre>
         * <p>
         * <code>int32 channels = 3;</code>
         *
         * @param value The channels to set.
         * @return This builder for chaining.
         */
        public Builder setChannels(int value) {
            copyOnWrite();
            instance.setChannels(value);
            return this;
        }

        /**
         * <pre>
         * 通道数
         * </pre>
         * <p>
         * <code>int32 channels = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearChannels() {
            copyOnWrite();
            instance.clearChannels();
            return this;
        }

        /**
         * <pre>
         * 帧时长
         * </pre>
         * <p>
         * <code>int32 frame_duration_ms = 4;</code>
         *
         * @return The frameDurationMs.
         */
        @Override
        public int getFrameDurationMs() {
            return instance.getFrameDurationMs();
        }

        /**
         * <pre>
         * 帧时长
         * </pre>
         * <p>
         * <code>int32 frame_duration_ms = 4;</code>
         *
         * @param value The frameDurationMs to set.
         * @return This builder for chaining.
         */
        public Builder setFrameDurationMs(int value) {
            copyOnWrite();
            instance.setFrameDurationMs(value);
            return this;
        }

        /**
         * <pre>
         * 帧时长
         * </pre>
         * <p>
         * <code>int32 frame_duration_ms = 4;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearFrameDurationMs() {
            copyOnWrite();
            instance.clearFrameDurationMs();
            return this;
        }

        /**
         * <pre>
         * 块索引
         * </pre>
         * <p>
         * <code>int32 chunk_index = 5;</code>
         *
         * @return The chunkIndex.
         */
        @Override
        public int getChunkIndex() {
            return instance.getChunkIndex();
        }

        /**
         * <pre>
         * 块索引
         * </pre>
         * <p>
         * <code>int32 chunk_index = 5;</code>
         *
         * @param value The chunkIndex to set.
         * @return This builder for chaining.
         */
        public Builder setChunkIndex(int value) {
            copyOnWrite();
            instance.setChunkIndex(value);
            return this;
        }

        /**
         * <pre>
         * 块索引
         * </pre>
         * <p>
         * <code>int32 chunk_index = 5;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearChunkIndex() {
            copyOnWrite();
            instance.clearChunkIndex();
            return this;
        }

        /**
         * <pre>
         * 是否为当前 session 的最后一块
         * </pre>
         * <p>
         * <code>bool is_last = 6;</code>
         *
         * @return The isLast.
         */
        @Override
        public boolean getIsLast() {
            return instance.getIsLast();
        }

        /**
         * <pre>
         * 是否为当前 session 的最后一块
         * </pre>
         * <p>
         * <code>bool is_last = 6;</code>
         *
         * @param value The isLast to set.
         * @return This builder for chaining.
         */
        public Builder setIsLast(boolean value) {
            copyOnWrite();
            instance.setIsLast(value);
            return this;
        }

        /**
         * <pre>
         * 是否为当前 session 的最后一块
         * </pre>
         * <p>
         * <code>bool is_last = 6;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearIsLast() {
            copyOnWrite();
            instance.clearIsLast();
            return this;
        }

        /**
         * <pre>
         * 音频时长（毫秒）
         * </pre>
         * <p>
         * <code>float audio_duration_ms = 7;</code>
         *
         * @return The audioDurationMs.
         */
        @Override
        public float getAudioDurationMs() {
            return instance.getAudioDurationMs();
        }

        /**
         * <pre>
         * 音频时长（毫秒）
         * </pre>
         * <p>
         * <code>float audio_duration_ms = 7;</code>
         *
         * @param value The audioDurationMs to set.
         * @return This builder for chaining.
         */
        public Builder setAudioDurationMs(float value) {
            copyOnWrite();
            instance.setAudioDurationMs(value);
            return this;
        }

        /**
         * <pre>
         * 音频时长（毫秒）
         * </pre>
         * <p>
         * <code>float audio_duration_ms = 7;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearAudioDurationMs() {
            copyOnWrite();
            instance.clearAudioDurationMs();
            return this;
        }

        /**
         * <pre>
         * 会话 ID
         * </pre>
         * <p>
         * <code>string session_id = 8;</code>
         *
         * @return The sessionId.
         */
        @Override
        public String getSessionId() {
            return instance.getSessionId();
        }

        /**
         * <pre>
         * 会话 ID
         * </pre>
         * <p>
         * <code>string session_id = 8;</code>
         *
         * @return The bytes for sessionId.
         */
        @Override
        public ByteString getSessionIdBytes() {
            return instance.getSessionIdBytes();
        }

        /**
         * <pre>
         * 会话 ID
         * </pre>
         * <p>
         * <code>string session_id = 8;</code>
         *
         * @param value The sessionId to set.
         * @return This builder for chaining.
         */
        public Builder setSessionId(
                String value) {
            copyOnWrite();
            instance.setSessionId(value);
            return this;
        }

        /**
         * <pre>
         * 会话 ID
         * </pre>
         * <p>
         * <code>string session_id = 8;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearSessionId() {
            copyOnWrite();
            instance.clearSessionId();
            return this;
        }

        /**
         * <pre>
         * 会话 ID
         * </pre>
         * <p>
         * <code>string session_id = 8;</code>
         *
         * @param value The bytes for sessionId to set.
         * @return This builder for chaining.
         */
        public Builder setSessionIdBytes(
                ByteString value) {
            copyOnWrite();
            instance.setSessionIdBytes(value);
            return this;
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new AudioChunk();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "audioData_",
                        "sampleRate_",
                        "channels_",
                        "frameDurationMs_",
                        "chunkIndex_",
                        "isLast_",
                        "audioDurationMs_",
                        "sessionId_",
                };
                String info =
                        "\u0000\b\u0000\u0000\u0001\b\b\u0000\u0000\u0000\u0001\n" +
                                "\u0002\u0004\u0003\u0004\u0004\u0004\u0005\u0004\u0006\u0007\u0007" +
                                "\u0001\b\u0208";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<AudioChunk> parser = PARSER;
                if (parser == null) {
                    synchronized (AudioChunk.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<AudioChunk>(
                                            DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }

}
