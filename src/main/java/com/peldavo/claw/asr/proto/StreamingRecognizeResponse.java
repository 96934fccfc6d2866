package com.peldavo.claw.asr.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class StreamingRecognizeResponse extends GeneratedMessageLite<
        StreamingRecognizeResponse, StreamingRecognizeResponse.Builder> implements
        StreamingRecognizeResponseOrBuilder {
    private StreamingRecognizeResponse() {
    }

    public static final int REQUEST_ID_FIELD_NUMBER = 1;
    private String requestId_ = "";

    @Override
    public String getRequestId() {
        return requestId_;
    }

    @Override
    public ByteString getRequestIdBytes() {
        return ByteString.copyFromUtf8(requestId_);
    }

    private void setRequestId(String value) {
        value.getClass();
        requestId_ = value;
    }

    private void clearRequestId() {

        requestId_ = getDefaultInstance().getRequestId();
    }

    private void setRequestIdBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        requestId_ = value.toStringUtf8();

    }

    public static final int IS_FINAL_FIELD_NUMBER = 2;
    private boolean isFinal_;

    @Override
    public boolean getIsFinal() {
        return isFinal_;
    }

    private void setIsFinal(boolean value) {

        isFinal_ = value;
    }

    private void clearIsFinal() {

        isFinal_ = false;
    }

    public static final int LANGUAGE_FIELD_NUMBER = 3;
    private String language_ = "";

    @Override
    public String getLanguage() {
        return language_;
    }

    @Override
    public ByteString getLanguageBytes() {
        return ByteString.copyFromUtf8(language_);
    }

    private void setLanguage(String value) {
        value.getClass();
        language_ = value;
    }

    private void clearLanguage() {

        language_ = getDefaultInstance().getLanguage();
    }

    private void setLanguageBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        language_ = value.toStringUtf8();

    }

    public static final int TEXT_FIELD_NUMBER = 4;
    private String text_ = "";

    @Override
    public String getText() {
        return text_;
    }

    @Override
    public ByteString getTextBytes() {
        return ByteString.copyFromUtf8(text_);
    }

    private void setText(String value) {
        value.getClass();
        text_ = value;
    }

    private void clearText() {

        text_ = getDefaultInstance().getText();
    }

    private void setTextBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        text_ = value.toStringUtf8();

    }

    public static final int RECEIVED_AUDIO_MS_FIELD_NUMBER = 5;
    private long receivedAudioMs_;

    @Override
    public long getReceivedAudioMs() {
        return receivedAudioMs_;
    }

    private void setReceivedAudioMs(long value) {

        receivedAudioMs_ = value;
    }

    private void clearReceivedAudioMs() {

        receivedAudioMs_ = 0L;
    }

    public static final int SERVER_ELAPSED_MS_FIELD_NUMBER = 6;
    private long serverElapsedMs_;

    @Override
    public long getServerElapsedMs() {
        return serverElapsedMs_;
    }

    private void setServerElapsedMs(long value) {

        serverElapsedMs_ = value;
    }

    private void clearServerElapsedMs() {

        serverElapsedMs_ = 0L;
    }

    public static final int CHUNK_ID_FIELD_NUMBER = 7;
    private int chunkId_;

    @Override
    public int getChunkId() {
        return chunkId_;
    }

    private void setChunkId(int value) {

        chunkId_ = value;
    }

    private void clearChunkId() {

        chunkId_ = 0;
    }

    public static final int MESSAGE_FIELD_NUMBER = 8;
    private String message_ = "";

    @Override
    public String getMessage() {
        return message_;
    }

    @Override
    public ByteString getMessageBytes() {
        return ByteString.copyFromUtf8(message_);
    }

    private void setMessage(String value) {
        value.getClass();
        message_ = value;
    }

    private void clearMessage() {

        message_ = getDefaultInstance().getMessage();
    }

    private void setMessageBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        message_ = value.toStringUtf8();

    }

    public static StreamingRecognizeResponse parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static StreamingRecognizeResponse parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static StreamingRecognizeResponse parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static StreamingRecognizeResponse parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static StreamingRecognizeResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static StreamingRecognizeResponse parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static StreamingRecognizeResponse parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static StreamingRecognizeResponse parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static StreamingRecognizeResponse parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static StreamingRecognizeResponse parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static StreamingRecognizeResponse parseFrom(CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static StreamingRecognizeResponse parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(StreamingRecognizeResponse prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    StreamingRecognizeResponse, Builder> implements
            StreamingRecognizeResponseOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        @Override
        public String getRequestId() {
            return instance.getRequestId();
        }

        @Override
        public ByteString getRequestIdBytes() {
            return instance.getRequestIdBytes();
        }

        public Builder setRequestId(
                String value) {
            copyOnWrite();
            instance.setRequestId(value);
            return this;
        }

        public Builder clearRequestId() {
            copyOnWrite();
            instance.clearRequestId();
            return this;
        }

        public Builder setRequestIdBytes(
                ByteString value) {
            copyOnWrite();
            instance.setRequestIdBytes(value);
            return this;
        }

        @Override
        public boolean getIsFinal() {
            return instance.getIsFinal();
        }

        public Builder setIsFinal(boolean value) {
            copyOnWrite();
            instance.setIsFinal(value);
            return this;
        }

        public Builder clearIsFinal() {
            copyOnWrite();
            instance.clearIsFinal();
            return this;
        }

        @Override
        public String getLanguage() {
            return instance.getLanguage();
        }

        @Override
        public ByteString getLanguageBytes() {
            return instance.getLanguageBytes();
        }

        public Builder setLanguage(
                String value) {
            copyOnWrite();
            instance.setLanguage(value);
            return this;
        }

        public Builder clearLanguage() {
            copyOnWrite();
            instance.clearLanguage();
            return this;
        }

        public Builder setLanguageBytes(
                ByteString value) {
            copyOnWrite();
            instance.setLanguageBytes(value);
            return this;
        }

        @Override
        public String getText() {
            return instance.getText();
        }

        @Override
        public ByteString getTextBytes() {
            return instance.getTextBytes();
        }

        public Builder setText(
                String value) {
            copyOnWrite();
            instance.setText(value);
            return this;
        }

        public Builder clearText() {
            copyOnWrite();
            instance.clearText();
            return this;
        }

        public Builder setTextBytes(
                ByteString value) {
            copyOnWrite();
            instance.setTextBytes(value);
            return this;
        }

        @Override
        public long getReceivedAudioMs() {
            return instance.getReceivedAudioMs();
        }

        public Builder setReceivedAudioMs(long value) {
            copyOnWrite();
            instance.setReceivedAudioMs(value);
            return this;
        }

        public Builder clearReceivedAudioMs() {
            copyOnWrite();
            instance.clearReceivedAudioMs();
            return this;
        }

        @Override
        public long getServerElapsedMs() {
            return instance.getServerElapsedMs();
        }

        public Builder setServerElapsedMs(long value) {
            copyOnWrite();
            instance.setServerElapsedMs(value);
            return this;
        }

        public Builder clearServerElapsedMs() {
            copyOnWrite();
            instance.clearServerElapsedMs();
            return this;
        }

        @Override
        public int getChunkId() {
            return instance.getChunkId();
        }

        public Builder setChunkId(int value) {
            copyOnWrite();
            instance.setChunkId(value);
            return this;
        }

        public Builder clearChunkId() {
            copyOnWrite();
            instance.clearChunkId();
            return this;
        }

        @Override
        public String getMessage() {
            return instance.getMessage();
        }

        @Override
        public ByteString getMessageBytes() {
            return instance.getMessageBytes();
        }

        public Builder setMessage(
                String value) {
            copyOnWrite();
            instance.setMessage(value);
            return this;
        }

        public Builder clearMessage() {
            copyOnWrite();
            instance.clearMessage();
            return this;
        }

        public Builder setMessageBytes(
                ByteString value) {
            copyOnWrite();
            instance.setMessageBytes(value);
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
                return new StreamingRecognizeResponse();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "requestId_",
                        "isFinal_",
                        "language_",
                        "text_",
                        "receivedAudioMs_",
                        "serverElapsedMs_",
                        "chunkId_",
                        "message_",
                };
                String info =
                        "\u0000\b\u0000\u0000\u0001\b\b\u0000\u0000\u0000\u0001\u0208\u0002\u0007\u0003" +
                                "\u0208\u0004\u0208\u0005\u0002\u0006\u0002\u0007\u0004\b\u0208";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<StreamingRecognizeResponse> parser = PARSER;
                if (parser == null) {
                    synchronized (StreamingRecognizeResponse.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<StreamingRecognizeResponse>(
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


    private static final StreamingRecognizeResponse DEFAULT_INSTANCE;

    static {
        StreamingRecognizeResponse defaultInstance = new StreamingRecognizeResponse();
        // New instances are implicitly initialized as:
        // requestId = ""
        // isFinal = false
        // language = ""
        // text = ""
        // receivedAudioMs = 0L
        // serverElapsedMs = 0L
        // chunkId = 0
        // message = ""
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                StreamingRecognizeResponse.class, defaultInstance);
    }

    public static StreamingRecognizeResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<StreamingRecognizeResponse> PARSER;

    public static Parser<StreamingRecognizeResponse> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
