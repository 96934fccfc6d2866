package com.peldavo.claw.asr.proto;

/**
 * <pre>
 * =============================================================================
 * 客户端 → 服务端消息
 * =============================================================================
 * 请求中的 oneof 区分：配置、音频、或流结束。
 * </pre>
 *
 * Protobuf type {@code com.peldavo.claw.asr.proto.StreamingRecognizeRequest}
 */
public final class StreamingRecognizeRequest extends
    com.google.protobuf.GeneratedMessageLite<
        StreamingRecognizeRequest, StreamingRecognizeRequest.Builder> implements
    // @@protoc_insertion_point(message_implements:com.peldavo.claw.asr.proto.StreamingRecognizeRequest)
    StreamingRecognizeRequestOrBuilder {
  private StreamingRecognizeRequest() {
  }
  private int payloadCase_ = 0;
  private java.lang.Object payload_;
  public enum PayloadCase {
    CONFIG(1),
    AUDIO(2),
    FINISH(3),
    PAYLOAD_NOT_SET(0);
    private final int value;
    private PayloadCase(int value) {
      this.value = value;
    }
    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static PayloadCase valueOf(int value) {
      return forNumber(value);
    }

    public static PayloadCase forNumber(int value) {
      switch (value) {
        case 1: return CONFIG;
        case 2: return AUDIO;
        case 3: return FINISH;
        case 0: return PAYLOAD_NOT_SET;
        default: return null;
      }
    }
    public int getNumber() {
      return this.value;
    }
  };

  @java.lang.Override
  public PayloadCase
  getPayloadCase() {
    return PayloadCase.forNumber(
        payloadCase_);
  }

  private void clearPayload() {
    payloadCase_ = 0;
    payload_ = null;
  }

  public static final int CONFIG_FIELD_NUMBER = 1;
  /**
   * <pre>
   * 初始流配置。
   * </pre>
   *
   * <code>.qwen3asr.streaming.v1.StreamConfig config = 1;</code>
   */
  @java.lang.Override
  public boolean hasConfig() {
    return payloadCase_ == 1;
  }
  /**
   * <pre>
   * 初始流配置。
   * </pre>
   *
   * <code>.qwen3asr.streaming.v1.StreamConfig config = 1;</code>
   */
  @java.lang.Override
  public com.peldavo.claw.asr.proto.StreamConfig getConfig() {
    if (payloadCase_ == 1) {
      return (com.peldavo.claw.asr.proto.StreamConfig) payload_;
    }
    return com.peldavo.claw.asr.proto.StreamConfig.getDefaultInstance();
  }
  /**
   * <pre>
   * 初始流配置。
   * </pre>
   *
   * <code>.qwen3asr.streaming.v1.StreamConfig config = 1;</code>
   */
  private void setConfig(com.peldavo.claw.asr.proto.StreamConfig value) {
    value.getClass();
  payload_ = value;
    payloadCase_ = 1;
  }
  /**
   * <pre>
   * 初始流配置。
   * </pre>
   *
   * <code>.qwen3asr.streaming.v1.StreamConfig config = 1;</code>
   */
  @java.lang.SuppressWarnings({"ReferenceEquality"})
  private void mergeConfig(com.peldavo.claw.asr.proto.StreamConfig value) {
    value.getClass();
  if (payloadCase_ == 1
        && payload_ != com.peldavo.claw.asr.proto.StreamConfig.getDefaultInstance()) {
      payload_ = com.peldavo.claw.asr.proto.StreamConfig.newBuilder((com.peldavo.claw.asr.proto.StreamConfig) payload_)
          .mergeFrom(value).buildPartial();
    } else {
      payload_ = value;
    }
    payloadCase_ = 1;
  }
  /**
   * <pre>
   * 初始流配置。
   * </pre>
   *
   * <code>.qwen3asr.streaming.v1.StreamConfig config = 1;</code>
   */
  private void clearConfig() {
    if (payloadCase_ == 1) {
      payloadCase_ = 0;
      payload_ = null;
    }
  }

  public static final int AUDIO_FIELD_NUMBER = 2;
  /**
   * <pre>
   * 音频数据块。
   * </pre>
   *
   * <code>.qwen3asr.streaming.v1.AudioChunk audio = 2;</code>
   */
  @java.lang.Override
  public boolean hasAudio() {
    return payloadCase_ == 2;
  }
  /**
   * <pre>
   * 音频数据块。
   * </pre>
   *
   * <code>.qwen3asr.streaming.v1.AudioChunk audio = 2;</code>
   */
  @java.lang.Override
  public com.peldavo.claw.asr.proto.AudioChunk getAudio() {
    if (payloadCase_ == 2) {
      return (com.peldavo.claw.asr.proto.AudioChunk) payload_;
    }
    return com.peldavo.claw.asr.proto.AudioChunk.getDefaultInstance();
  }
  /**
   * <pre>
   * 音频数据块。
   * </pre>
   *
   * <code>.qwen3asr.streaming.v1.AudioChunk audio = 2;</code>
   */
  private void setAudio(com.peldavo.claw.asr.proto.AudioChunk value) {
    value.getClass();
  payload_ = value;
    payloadCase_ = 2;
  }
  /**
   * <pre>
   * 音频数据块。
   * </pre>
   *
   * <code>.qwen3asr.streaming.v1.AudioChunk audio = 2;</code>
   */
  @java.lang.SuppressWarnings({"ReferenceEquality"})
  private void mergeAudio(com.peldavo.claw.asr.proto.AudioChunk value) {
    value.getClass();
  if (payloadCase_ == 2
        && payload_ != com.peldavo.claw.asr.proto.AudioChunk.getDefaultInstance()) {
      payload_ = com.peldavo.claw.asr.proto.AudioChunk.newBuilder((com.peldavo.claw.asr.proto.AudioChunk) payload_)
          .mergeFrom(value).buildPartial();
    } else {
      payload_ = value;
    }
    payloadCase_ = 2;
  }
  /**
   * <pre>
   * 音频数据块。
   * </pre>
   *
   * <code>.qwen3asr.streaming.v1.AudioChunk audio = 2;</code>
   */
  private void clearAudio() {
    if (payloadCase_ == 2) {
      payloadCase_ = 0;
      payload_ = null;
    }
  }

  public static final int FINISH_FIELD_NUMBER = 3;
  /**
   * <pre>
   * 标记音频流结束的信号。
   * </pre>
   *
   * <code>bool finish = 3;</code>
   */
  @java.lang.Override
  public boolean hasFinish() {
    return payloadCase_ == 3;
  }
  /**
   * <pre>
   * 标记音频流结束的信号。
   * </pre>
   *
   * <code>bool finish = 3;</code>
   */
  @java.lang.Override
  public boolean getFinish() {
    if (payloadCase_ == 3) {
      return (java.lang.Boolean) payload_;
    }
    return false;
  }
  /**
   * <pre>
   * 标记音频流结束的信号。
   * </pre>
   *
   * <code>bool finish = 3;</code>
   */
  private void setFinish(boolean value) {
    payloadCase_ = 3;
    payload_ = value;
  }
  /**
   * <pre>
   * 标记音频流结束的信号。
   * </pre>
   *
   * <code>bool finish = 3;</code>
   */
  private void clearFinish() {
    if (payloadCase_ == 3) {
      payloadCase_ = 0;
      payload_ = null;
    }
  }

  public static com.peldavo.claw.asr.proto.StreamingRecognizeRequest parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.peldavo.claw.asr.proto.StreamingRecognizeRequest parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.peldavo.claw.asr.proto.StreamingRecognizeRequest parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.peldavo.claw.asr.proto.StreamingRecognizeRequest parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.peldavo.claw.asr.proto.StreamingRecognizeRequest parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.peldavo.claw.asr.proto.StreamingRecognizeRequest parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.peldavo.claw.asr.proto.StreamingRecognizeRequest parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.peldavo.claw.asr.proto.StreamingRecognizeRequest parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.peldavo.claw.asr.proto.StreamingRecognizeRequest parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static com.peldavo.claw.asr.proto.StreamingRecognizeRequest parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.peldavo.claw.asr.proto.StreamingRecognizeRequest parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.peldavo.claw.asr.proto.StreamingRecognizeRequest parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(com.peldavo.claw.asr.proto.StreamingRecognizeRequest prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * <pre>
   * =============================================================================
   * 客户端 → 服务端消息
   * =============================================================================
   * 请求中的 oneof 区分：配置、音频、或流结束。
   * </pre>
   *
   * Protobuf type {@code com.peldavo.claw.asr.proto.StreamingRecognizeRequest}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        com.peldavo.claw.asr.proto.StreamingRecognizeRequest, Builder> implements
      // @@protoc_insertion_point(builder_implements:com.peldavo.claw.asr.proto.StreamingRecognizeRequest)
      com.peldavo.claw.asr.proto.StreamingRecognizeRequestOrBuilder {
    // Construct using com.peldavo.claw.asr.proto.StreamingRecognizeRequest.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    @java.lang.Override
    public PayloadCase
        getPayloadCase() {
      return instance.getPayloadCase();
    }

    public Builder clearPayload() {
      copyOnWrite();
      instance.clearPayload();
      return this;
    }

    /**
     * <pre>
     * 初始流配置。
     * </pre>
     *
     * <code>.qwen3asr.streaming.v1.StreamConfig config = 1;</code>
     */
    @java.lang.Override
    public boolean hasConfig() {
      return instance.hasConfig();
    }
    /**
     * <pre>
     * 初始流配置。
     * </pre>
     *
     * <code>.qwen3asr.streaming.v1.StreamConfig config = 1;</code>
     */
    @java.lang.Override
    public com.peldavo.claw.asr.proto.StreamConfig getConfig() {
      return instance.getConfig();
    }
    /**
     * <pre>
     * 初始流配置。
     * </pre>
     *
     * <code>.qwen3asr.streaming.v1.StreamConfig config = 1;</code>
     */
    public Builder setConfig(com.peldavo.claw.asr.proto.StreamConfig value) {
      copyOnWrite();
      instance.setConfig(value);
      return this;
    }
    /**
     * <pre>
     * 初始流配置。
     * </pre>
     *
     * <code>.qwen3asr.streaming.v1.StreamConfig config = 1;</code>
     */
    public Builder setConfig(
        com.peldavo.claw.asr.proto.StreamConfig.Builder builderForValue) {
      copyOnWrite();
      instance.setConfig(builderForValue.build());
      return this;
    }
    /**
     * <pre>
     * 初始流配置。
     * </pre>
     *
     * <code>.qwen3asr.streaming.v1.StreamConfig config = 1;</code>
     */
    public Builder mergeConfig(com.peldavo.claw.asr.proto.StreamConfig value) {
      copyOnWrite();
      instance.mergeConfig(value);
      return this;
    }
    /**
     * <pre>
     * 初始流配置。
     * </pre>
     *
     * <code>.qwen3asr.streaming.v1.StreamConfig config = 1;</code>
     */
    public Builder clearConfig() {
      copyOnWrite();
      instance.clearConfig();
      return this;
    }

    /**
     * <pre>
     * 音频数据块。
     * </pre>
     *
     * <code>.qwen3asr.streaming.v1.AudioChunk audio = 2;</code>
     */
    @java.lang.Override
    public boolean hasAudio() {
      return instance.hasAudio();
    }
    /**
     * <pre>
     * 音频数据块。
     * </pre>
     *
     * <code>.qwen3asr.streaming.v1.AudioChunk audio = 2;</code>
     */
    @java.lang.Override
    public com.peldavo.claw.asr.proto.AudioChunk getAudio() {
      return instance.getAudio();
    }
    /**
     * <pre>
     * 音频数据块。
     * </pre>
     *
     * <code>.qwen3asr.streaming.v1.AudioChunk audio = 2;</code>
     */
    public Builder setAudio(com.peldavo.claw.asr.proto.AudioChunk value) {
      copyOnWrite();
      instance.setAudio(value);
      return this;
    }
    /**
     * <pre>
     * 音频数据块。
     * </pre>
     *
     * <code>.qwen3asr.streaming.v1.AudioChunk audio = 2;</code>
     */
    public Builder setAudio(
        com.peldavo.claw.asr.proto.AudioChunk.Builder builderForValue) {
      copyOnWrite();
      instance.setAudio(builderForValue.build());
      return this;
    }
    /**
     * <pre>
     * 音频数据块。
     * </pre>
     *
     * <code>.qwen3asr.streaming.v1.AudioChunk audio = 2;</code>
     */
    public Builder mergeAudio(com.peldavo.claw.asr.proto.AudioChunk value) {
      copyOnWrite();
      instance.mergeAudio(value);
      return this;
    }
    /**
     * <pre>
     * 音频数据块。
     * </pre>
     *
     * <code>.qwen3asr.streaming.v1.AudioChunk audio = 2;</code>
     */
    public Builder clearAudio() {
      copyOnWrite();
      instance.clearAudio();
      return this;
    }

    /**
     * <pre>
     * 标记音频流结束的信号。
     * </pre>
     *
     * <code>bool finish = 3;</code>
     */
    @java.lang.Override
    public boolean hasFinish() {
      return instance.hasFinish();
    }
    /**
     * <pre>
     * 标记音频流结束的信号。
     * </pre>
     *
     * <code>bool finish = 3;</code>
     */
    @java.lang.Override
    public boolean getFinish() {
      return instance.getFinish();
    }
    /**
     * <pre>
     * 标记音频流结束的信号。
     * </pre>
     *
     * <code>bool finish = 3;</code>
     */
    public Builder setFinish(boolean value) {
      copyOnWrite();
      instance.setFinish(value);
      return this;
    }
    /**
     * <pre>
     * 标记音频流结束的信号。
     * </pre>
     *
     * <code>bool finish = 3;</code>
     */
    public Builder clearFinish() {
      copyOnWrite();
      instance.clearFinish();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:com.peldavo.claw.asr.proto.StreamingRecognizeRequest)
  }
  @java.lang.Override
  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  protected final java.lang.Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new StreamingRecognizeRequest();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "payload_",
            "payloadCase_",
            com.peldavo.claw.asr.proto.StreamConfig.class,
            com.peldavo.claw.asr.proto.AudioChunk.class,
          };
          java.lang.String info =
              "\u0000\u0003\u0001\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001<\u0000\u0002<" +
              "\u0000\u0003:\u0000";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<com.peldavo.claw.asr.proto.StreamingRecognizeRequest> parser = PARSER;
        if (parser == null) {
          synchronized (com.peldavo.claw.asr.proto.StreamingRecognizeRequest.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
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


  // @@protoc_insertion_point(class_scope:com.peldavo.claw.asr.proto.StreamingRecognizeRequest)
  private static final com.peldavo.claw.asr.proto.StreamingRecognizeRequest DEFAULT_INSTANCE;
  static {
    StreamingRecognizeRequest defaultInstance = new StreamingRecognizeRequest();
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = defaultInstance;
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      StreamingRecognizeRequest.class, defaultInstance);
  }

  public static com.peldavo.claw.asr.proto.StreamingRecognizeRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<StreamingRecognizeRequest> PARSER;

  public static com.google.protobuf.Parser<StreamingRecognizeRequest> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
