package com.peldavo.claw.asr.proto;

public final class HealthResponse extends
    com.google.protobuf.GeneratedMessageLite<
        HealthResponse, HealthResponse.Builder> implements
    HealthResponseOrBuilder {
  private HealthResponse() {
    message_ = "";
  }
  public static final int READY_FIELD_NUMBER = 1;
  private boolean ready_;
  /**
   * <code>bool ready = 1;</code>
   * @return The ready.
   */
  @java.lang.Override
  public boolean getReady() {
    return ready_;
  }
  /**
   * <code>bool ready = 1;</code>
   * @param value The ready to set.
   */
  private void setReady(boolean value) {
    
    ready_ = value;
  }
  /**
   * <code>bool ready = 1;</code>
   */
  private void clearReady() {

    ready_ = false;
  }

  public static final int MESSAGE_FIELD_NUMBER = 2;
  private java.lang.String message_;
  /**
   * <code>string message = 2;</code>
   * @return The message.
   */
  @java.lang.Override
  public java.lang.String getMessage() {
    return message_;
  }
  /**
   * <code>string message = 2;</code>
   * @return The bytes for message.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getMessageBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(message_);
  }
  /**
   * <code>string message = 2;</code>
   * @param value The message to set.
   */
  private void setMessage(
      java.lang.String value) {
    // Rejects null.
    value.getClass();
  
    message_ = value;
  }
  /**
   * <code>string message = 2;</code>
   */
  private void clearMessage() {
    
    message_ = getDefaultInstance().getMessage();
  }
  /**
   * <code>string message = 2;</code>
   * @param value The bytes for message to set.
   */
  private void setMessageBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    message_ = value.toStringUtf8();
    
  }

  public static final int AUTH_ENABLED_FIELD_NUMBER = 3;
  private boolean authEnabled_;
  /**
   * <code>bool auth_enabled = 3;</code>
   * @return The authEnabled.
   */
  @java.lang.Override
  public boolean getAuthEnabled() {
    return authEnabled_;
  }
  /**
   * <code>bool auth_enabled = 3;</code>
   * @param value The authEnabled to set.
   */
  private void setAuthEnabled(boolean value) {
    
    authEnabled_ = value;
  }
  /**
   * <code>bool auth_enabled = 3;</code>
   */
  private void clearAuthEnabled() {

    authEnabled_ = false;
  }

  public static com.peldavo.claw.asr.proto.HealthResponse parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.peldavo.claw.asr.proto.HealthResponse parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.peldavo.claw.asr.proto.HealthResponse parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.peldavo.claw.asr.proto.HealthResponse parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.peldavo.claw.asr.proto.HealthResponse parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.peldavo.claw.asr.proto.HealthResponse parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.peldavo.claw.asr.proto.HealthResponse parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.peldavo.claw.asr.proto.HealthResponse parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.peldavo.claw.asr.proto.HealthResponse parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static com.peldavo.claw.asr.proto.HealthResponse parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.peldavo.claw.asr.proto.HealthResponse parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.peldavo.claw.asr.proto.HealthResponse parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(com.peldavo.claw.asr.proto.HealthResponse prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        com.peldavo.claw.asr.proto.HealthResponse, Builder> implements
      com.peldavo.claw.asr.proto.HealthResponseOrBuilder {
    // Construct using com.peldavo.claw.asr.proto.HealthResponse.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>bool ready = 1;</code>
     * @return The ready.
     */
    @java.lang.Override
    public boolean getReady() {
      return instance.getReady();
    }
    /**
     * <code>bool ready = 1;</code>
     * @param value The ready to set.
     * @return This builder for chaining.
     */
    public Builder setReady(boolean value) {
      copyOnWrite();
      instance.setReady(value);
      return this;
    }
    /**
     * <code>bool ready = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearReady() {
      copyOnWrite();
      instance.clearReady();
      return this;
    }

    /**
     * <code>string message = 2;</code>
     * @return The message.
     */
    @java.lang.Override
    public java.lang.String getMessage() {
      return instance.getMessage();
    }
    /**
     * <code>string message = 2;</code>
     * @return The bytes for message.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getMessageBytes() {
      return instance.getMessageBytes();
    }
    /**
     * <code>string message = 2;</code>
     * @param value The message to set.
     * @return This builder for chaining.
     */
    public Builder setMessage(
        java.lang.String value) {
      copyOnWrite();
      instance.setMessage(value);
      return this;
    }
    /**
     * <code>string message = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearMessage() {
      copyOnWrite();
      instance.clearMessage();
      return this;
    }
    /**
     * <code>string message = 2;</code>
     * @param value The bytes for message to set.
     * @return This builder for chaining.
     */
    public Builder setMessageBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setMessageBytes(value);
      return this;
    }

    /**
     * <code>bool auth_enabled = 3;</code>
     * @return The authEnabled.
     */
    @java.lang.Override
    public boolean getAuthEnabled() {
      return instance.getAuthEnabled();
    }
    /**
     * <code>bool auth_enabled = 3;</code>
     * @param value The authEnabled to set.
     * @return This builder for chaining.
     */
    public Builder setAuthEnabled(boolean value) {
      copyOnWrite();
      instance.setAuthEnabled(value);
      return this;
    }
    /**
     * <code>bool auth_enabled = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearAuthEnabled() {
      copyOnWrite();
      instance.clearAuthEnabled();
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
        return new com.peldavo.claw.asr.proto.HealthResponse();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "ready_",
            "message_",
            "authEnabled_",
          };
          java.lang.String info =
              "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0007\u0002\u0208" +
              "\u0003\u0007";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<com.peldavo.claw.asr.proto.HealthResponse> parser = PARSER;
        if (parser == null) {
          synchronized (com.peldavo.claw.asr.proto.HealthResponse.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<com.peldavo.claw.asr.proto.HealthResponse>(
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


  private static final com.peldavo.claw.asr.proto.HealthResponse DEFAULT_INSTANCE;
  static {
    HealthResponse defaultInstance = new HealthResponse();
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = defaultInstance;
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      HealthResponse.class, defaultInstance);
  }

  public static com.peldavo.claw.asr.proto.HealthResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<HealthResponse> PARSER;

  public static com.google.protobuf.Parser<HealthResponse> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
