package com.peldavo.claw.asr.proto;

public final class StreamConfig extends
    com.google.protobuf.GeneratedMessageLite<
        StreamConfig, StreamConfig.Builder> implements
    StreamConfigOrBuilder {
  private StreamConfig() {
    requestId_ = "";
    language_ = "";
    hotwords_ = emptyProtobufList();
    context_ = "";
  }
  public static final int REQUEST_ID_FIELD_NUMBER = 1;
  private java.lang.String requestId_;
  /**
   * <code>string request_id = 1;</code>
   * @return The requestId.
   */
  @java.lang.Override
  public java.lang.String getRequestId() {
    return requestId_;
  }
  /**
   * <code>string request_id = 1;</code>
   * @return The bytes for requestId.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getRequestIdBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(requestId_);
  }
  /**
   * <code>string request_id = 1;</code>
   * @param value The requestId to set.
   */
  private void setRequestId(
      java.lang.String value) {
    // Rejects null.
    value.getClass();
  
    requestId_ = value;
  }
  /**
   * <code>string request_id = 1;</code>
   */
  private void clearRequestId() {
    
    requestId_ = getDefaultInstance().getRequestId();
  }
  /**
   * <code>string request_id = 1;</code>
   * @param value The bytes for requestId to set.
   */
  private void setRequestIdBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    requestId_ = value.toStringUtf8();
    
  }

  public static final int LANGUAGE_FIELD_NUMBER = 2;
  private java.lang.String language_;
  /**
   * <code>string language = 2;</code>
   * @return The language.
   */
  @java.lang.Override
  public java.lang.String getLanguage() {
    return language_;
  }
  /**
   * <code>string language = 2;</code>
   * @return The bytes for language.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getLanguageBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(language_);
  }
  /**
   * <code>string language = 2;</code>
   * @param value The language to set.
   */
  private void setLanguage(
      java.lang.String value) {
    // Rejects null.
    value.getClass();
  
    language_ = value;
  }
  /**
   * <code>string language = 2;</code>
   */
  private void clearLanguage() {
    
    language_ = getDefaultInstance().getLanguage();
  }
  /**
   * <code>string language = 2;</code>
   * @param value The bytes for language to set.
   */
  private void setLanguageBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    language_ = value.toStringUtf8();
    
  }

  public static final int SAMPLE_RATE_FIELD_NUMBER = 3;
  private int sampleRate_;
  /**
   * <code>int32 sample_rate = 3;</code>
   * @return The sampleRate.
   */
  @java.lang.Override
  public int getSampleRate() {
    return sampleRate_;
  }
  /**
   * <code>int32 sample_rate = 3;</code>
   * @param value The sampleRate to set.
   */
  private void setSampleRate(int value) {
    
    sampleRate_ = value;
  }
  /**
   * <code>int32 sample_rate = 3;</code>
   */
  private void clearSampleRate() {

    sampleRate_ = 0;
  }

  public static final int HOTWORDS_FIELD_NUMBER = 4;
  private com.google.protobuf.Internal.ProtobufList<java.lang.String> hotwords_;
  /**
   * <code>repeated string hotwords = 4;</code>
   * @return A list containing the hotwords.
   */
  @java.lang.Override
  public java.util.List<java.lang.String>
      getHotwordsList() {
    return hotwords_;
  }
  /**
   * <code>repeated string hotwords = 4;</code>
   * @return The count of hotwords.
   */
  @java.lang.Override
  public int getHotwordsCount() {
    return hotwords_.size();
  }
  /**
   * <code>repeated string hotwords = 4;</code>
   * @param index The index of the element to return.
   * @return The hotwords at the given index.
   */
  @java.lang.Override
  public java.lang.String getHotwords(int index) {
    return hotwords_.get(index);
  }
  /**
   * <code>repeated string hotwords = 4;</code>
   * @param index The index of the value to return.
   * @return The bytes of the hotwords at the given index.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getHotwordsBytes(int index) {
    return com.google.protobuf.ByteString.copyFromUtf8(hotwords_.get(index));
  }
  private void ensureHotwordsIsMutable() {
    com.google.protobuf.Internal.ProtobufList<java.lang.String> tmp = 
        hotwords_;
    if (!tmp.isModifiable()) {
      hotwords_ =
          com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
     }
  }
  /**
   * <code>repeated string hotwords = 4;</code>
   * @param index The index to set the value at.
   * @param value The hotwords to set.
   */
  private void setHotwords(
      int index, java.lang.String value) {
    // Rejects null.
    value.getClass();
  ensureHotwordsIsMutable();
    hotwords_.set(index, value);
  }
  /**
   * <code>repeated string hotwords = 4;</code>
   * @param value The hotwords to add.
   */
  private void addHotwords(
      java.lang.String value) {
    // Rejects null.
    value.getClass();
  ensureHotwordsIsMutable();
    hotwords_.add(value);
  }
  /**
   * <code>repeated string hotwords = 4;</code>
   * @param values The hotwords to add.
   */
  private void addAllHotwords(
      java.lang.Iterable<java.lang.String> values) {
    ensureHotwordsIsMutable();
    com.google.protobuf.AbstractMessageLite.addAll(
        values, hotwords_);
  }
  /**
   * <code>repeated string hotwords = 4;</code>
   */
  private void clearHotwords() {
    hotwords_ = emptyProtobufList();
  }
  /**
   * <code>repeated string hotwords = 4;</code>
   * @param value The bytes of the hotwords to add.
   */
  private void addHotwordsBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    ensureHotwordsIsMutable();
    hotwords_.add(value.toStringUtf8());
  }

  public static final int CONTEXT_FIELD_NUMBER = 5;
  private java.lang.String context_;
  /**
   * <code>string context = 5;</code>
   * @return The context.
   */
  @java.lang.Override
  public java.lang.String getContext() {
    return context_;
  }
  /**
   * <code>string context = 5;</code>
   * @return The bytes for context.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getContextBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(context_);
  }
  /**
   * <code>string context = 5;</code>
   * @param value The context to set.
   */
  private void setContext(
      java.lang.String value) {
    // Rejects null.
    value.getClass();
  
    context_ = value;
  }
  /**
   * <code>string context = 5;</code>
   */
  private void clearContext() {
    
    context_ = getDefaultInstance().getContext();
  }
  /**
   * <code>string context = 5;</code>
   * @param value The bytes for context to set.
   */
  private void setContextBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    context_ = value.toStringUtf8();
    
  }

  public static final int CHUNK_SIZE_MS_FIELD_NUMBER = 6;
  private int chunkSizeMs_;
  /**
   * <code>int32 chunk_size_ms = 6;</code>
   * @return The chunkSizeMs.
   */
  @java.lang.Override
  public int getChunkSizeMs() {
    return chunkSizeMs_;
  }
  /**
   * <code>int32 chunk_size_ms = 6;</code>
   * @param value The chunkSizeMs to set.
   */
  private void setChunkSizeMs(int value) {
    
    chunkSizeMs_ = value;
  }
  /**
   * <code>int32 chunk_size_ms = 6;</code>
   */
  private void clearChunkSizeMs() {

    chunkSizeMs_ = 0;
  }

  public static final int UNFIXED_CHUNK_NUM_FIELD_NUMBER = 7;
  private int unfixedChunkNum_;
  /**
   * <code>int32 unfixed_chunk_num = 7;</code>
   * @return The unfixedChunkNum.
   */
  @java.lang.Override
  public int getUnfixedChunkNum() {
    return unfixedChunkNum_;
  }
  /**
   * <code>int32 unfixed_chunk_num = 7;</code>
   * @param value The unfixedChunkNum to set.
   */
  private void setUnfixedChunkNum(int value) {
    
    unfixedChunkNum_ = value;
  }
  /**
   * <code>int32 unfixed_chunk_num = 7;</code>
   */
  private void clearUnfixedChunkNum() {

    unfixedChunkNum_ = 0;
  }

  public static final int UNFIXED_TOKEN_NUM_FIELD_NUMBER = 8;
  private int unfixedTokenNum_;
  /**
   * <code>int32 unfixed_token_num = 8;</code>
   * @return The unfixedTokenNum.
   */
  @java.lang.Override
  public int getUnfixedTokenNum() {
    return unfixedTokenNum_;
  }
  /**
   * <code>int32 unfixed_token_num = 8;</code>
   * @param value The unfixedTokenNum to set.
   */
  private void setUnfixedTokenNum(int value) {
    
    unfixedTokenNum_ = value;
  }
  /**
   * <code>int32 unfixed_token_num = 8;</code>
   */
  private void clearUnfixedTokenNum() {

    unfixedTokenNum_ = 0;
  }

  public static com.peldavo.claw.asr.proto.StreamConfig parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.peldavo.claw.asr.proto.StreamConfig parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.peldavo.claw.asr.proto.StreamConfig parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.peldavo.claw.asr.proto.StreamConfig parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.peldavo.claw.asr.proto.StreamConfig parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.peldavo.claw.asr.proto.StreamConfig parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.peldavo.claw.asr.proto.StreamConfig parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.peldavo.claw.asr.proto.StreamConfig parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.peldavo.claw.asr.proto.StreamConfig parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static com.peldavo.claw.asr.proto.StreamConfig parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.peldavo.claw.asr.proto.StreamConfig parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.peldavo.claw.asr.proto.StreamConfig parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(com.peldavo.claw.asr.proto.StreamConfig prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        com.peldavo.claw.asr.proto.StreamConfig, Builder> implements
      com.peldavo.claw.asr.proto.StreamConfigOrBuilder {
    // Construct using com.peldavo.claw.asr.proto.StreamConfig.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>string request_id = 1;</code>
     * @return The requestId.
     */
    @java.lang.Override
    public java.lang.String getRequestId() {
      return instance.getRequestId();
    }
    /**
     * <code>string request_id = 1;</code>
     * @return The bytes for requestId.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getRequestIdBytes() {
      return instance.getRequestIdBytes();
    }
    /**
     * <code>string request_id = 1;</code>
     * @param value The requestId to set.
     * @return This builder for chaining.
     */
    public Builder setRequestId(
        java.lang.String value) {
      copyOnWrite();
      instance.setRequestId(value);
      return this;
    }
    /**
     * <code>string request_id = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearRequestId() {
      copyOnWrite();
      instance.clearRequestId();
      return this;
    }
    /**
     * <code>string request_id = 1;</code>
     * @param value The bytes for requestId to set.
     * @return This builder for chaining.
     */
    public Builder setRequestIdBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setRequestIdBytes(value);
      return this;
    }

    /**
     * <code>string language = 2;</code>
     * @return The language.
     */
    @java.lang.Override
    public java.lang.String getLanguage() {
      return instance.getLanguage();
    }
    /**
     * <code>string language = 2;</code>
     * @return The bytes for language.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getLanguageBytes() {
      return instance.getLanguageBytes();
    }
    /**
     * <code>string language = 2;</code>
     * @param value The language to set.
     * @return This builder for chaining.
     */
    public Builder setLanguage(
        java.lang.String value) {
      copyOnWrite();
      instance.setLanguage(value);
      return this;
    }
    /**
     * <code>string language = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearLanguage() {
      copyOnWrite();
      instance.clearLanguage();
      return this;
    }
    /**
     * <code>string language = 2;</code>
     * @param value The bytes for language to set.
     * @return This builder for chaining.
     */
    public Builder setLanguageBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setLanguageBytes(value);
      return this;
    }

    /**
     * <code>int32 sample_rate = 3;</code>
     * @return The sampleRate.
     */
    @java.lang.Override
    public int getSampleRate() {
      return instance.getSampleRate();
    }
    /**
     * <code>int32 sample_rate = 3;</code>
     * @param value The sampleRate to set.
     * @return This builder for chaining.
     */
    public Builder setSampleRate(int value) {
      copyOnWrite();
      instance.setSampleRate(value);
      return this;
    }
    /**
     * <code>int32 sample_rate = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearSampleRate() {
      copyOnWrite();
      instance.clearSampleRate();
      return this;
    }

    /**
     * <code>repeated string hotwords = 4;</code>
     * @return A list containing the hotwords.
     */
    @java.lang.Override
    public java.util.List<java.lang.String>
        getHotwordsList() {
      return java.util.Collections.unmodifiableList(
          instance.getHotwordsList());
    }
    /**
     * <code>repeated string hotwords = 4;</code>
     * @return The count of hotwords.
     */
    @java.lang.Override
    public int getHotwordsCount() {
      return instance.getHotwordsCount();
    }
    /**
     * <code>repeated string hotwords = 4;</code>
     * @param index The index of the element to return.
     * @return The hotwords at the given index.
     */
    @java.lang.Override
    public java.lang.String getHotwords(int index) {
      return instance.getHotwords(index);
    }
    /**
     * <code>repeated string hotwords = 4;</code>
     * @param index The index of the value to return.
     * @return The bytes of the hotwords at the given index.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getHotwordsBytes(int index) {
      return instance.getHotwordsBytes(index);
    }
    /**
     * <code>repeated string hotwords = 4;</code>
     * @param index The index to set the value at.
     * @param value The hotwords to set.
     * @return This builder for chaining.
     */
    public Builder setHotwords(
        int index, java.lang.String value) {
      copyOnWrite();
      instance.setHotwords(index, value);
      return this;
    }
    /**
     * <code>repeated string hotwords = 4;</code>
     * @param value The hotwords to add.
     * @return This builder for chaining.
     */
    public Builder addHotwords(
        java.lang.String value) {
      copyOnWrite();
      instance.addHotwords(value);
      return this;
    }
    /**
     * <code>repeated string hotwords = 4;</code>
     * @param values The hotwords to add.
     * @return This builder for chaining.
     */
    public Builder addAllHotwords(
        java.lang.Iterable<java.lang.String> values) {
      copyOnWrite();
      instance.addAllHotwords(values);
      return this;
    }
    /**
     * <code>repeated string hotwords = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearHotwords() {
      copyOnWrite();
      instance.clearHotwords();
      return this;
    }
    /**
     * <code>repeated string hotwords = 4;</code>
     * @param value The bytes of the hotwords to add.
     * @return This builder for chaining.
     */
    public Builder addHotwordsBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.addHotwordsBytes(value);
      return this;
    }

    /**
     * <code>string context = 5;</code>
     * @return The context.
     */
    @java.lang.Override
    public java.lang.String getContext() {
      return instance.getContext();
    }
    /**
     * <code>string context = 5;</code>
     * @return The bytes for context.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getContextBytes() {
      return instance.getContextBytes();
    }
    /**
     * <code>string context = 5;</code>
     * @param value The context to set.
     * @return This builder for chaining.
     */
    public Builder setContext(
        java.lang.String value) {
      copyOnWrite();
      instance.setContext(value);
      return this;
    }
    /**
     * <code>string context = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearContext() {
      copyOnWrite();
      instance.clearContext();
      return this;
    }
    /**
     * <code>string context = 5;</code>
     * @param value The bytes for context to set.
     * @return This builder for chaining.
     */
    public Builder setContextBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setContextBytes(value);
      return this;
    }

    /**
     * <code>int32 chunk_size_ms = 6;</code>
     * @return The chunkSizeMs.
     */
    @java.lang.Override
    public int getChunkSizeMs() {
      return instance.getChunkSizeMs();
    }
    /**
     * <code>int32 chunk_size_ms = 6;</code>
     * @param value The chunkSizeMs to set.
     * @return This builder for chaining.
     */
    public Builder setChunkSizeMs(int value) {
      copyOnWrite();
      instance.setChunkSizeMs(value);
      return this;
    }
    /**
     * <code>int32 chunk_size_ms = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearChunkSizeMs() {
      copyOnWrite();
      instance.clearChunkSizeMs();
      return this;
    }

    /**
     * <code>int32 unfixed_chunk_num = 7;</code>
     * @return The unfixedChunkNum.
     */
    @java.lang.Override
    public int getUnfixedChunkNum() {
      return instance.getUnfixedChunkNum();
    }
    /**
     * <code>int32 unfixed_chunk_num = 7;</code>
     * @param value The unfixedChunkNum to set.
     * @return This builder for chaining.
     */
    public Builder setUnfixedChunkNum(int value) {
      copyOnWrite();
      instance.setUnfixedChunkNum(value);
      return this;
    }
    /**
     * <code>int32 unfixed_chunk_num = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearUnfixedChunkNum() {
      copyOnWrite();
      instance.clearUnfixedChunkNum();
      return this;
    }

    /**
     * <code>int32 unfixed_token_num = 8;</code>
     * @return The unfixedTokenNum.
     */
    @java.lang.Override
    public int getUnfixedTokenNum() {
      return instance.getUnfixedTokenNum();
    }
    /**
     * <code>int32 unfixed_token_num = 8;</code>
     * @param value The unfixedTokenNum to set.
     * @return This builder for chaining.
     */
    public Builder setUnfixedTokenNum(int value) {
      copyOnWrite();
      instance.setUnfixedTokenNum(value);
      return this;
    }
    /**
     * <code>int32 unfixed_token_num = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearUnfixedTokenNum() {
      copyOnWrite();
      instance.clearUnfixedTokenNum();
      return this;
    }
  }
  @java.lang.Override
  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  protected final java.lang.Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new com.peldavo.claw.asr.proto.StreamConfig();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "requestId_",
            "language_",
            "sampleRate_",
            "hotwords_",
            "context_",
            "chunkSizeMs_",
            "unfixedChunkNum_",
            "unfixedTokenNum_",
          };
          java.lang.String info =
              "\u0000\b\u0000\u0000\u0001\b\b\u0000\u0001\u0000\u0001\u0208\u0002\u0208\u0003\u0004" +
              "\u0004\u021a\u0005\u0208\u0006\u0004\u0007\u0004\b\u0004";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<com.peldavo.claw.asr.proto.StreamConfig> parser = PARSER;
        if (parser == null) {
          synchronized (com.peldavo.claw.asr.proto.StreamConfig.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<com.peldavo.claw.asr.proto.StreamConfig>(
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


  private static final com.peldavo.claw.asr.proto.StreamConfig DEFAULT_INSTANCE;
  static {
    StreamConfig defaultInstance = new StreamConfig();
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = defaultInstance;
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      StreamConfig.class, defaultInstance);
  }

  public static com.peldavo.claw.asr.proto.StreamConfig getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<StreamConfig> PARSER;

  public static com.google.protobuf.Parser<StreamConfig> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
