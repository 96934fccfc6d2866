package com.peldavo.claw.asr.proto;

/**
 * Read-only view shared by HealthResponse and its Builder; unset fields read as false or the empty
 * string.
 */
public interface HealthResponseOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {

  /**
   * <code>bool ready = 1;</code>
   * @return The ready.
   */
  boolean getReady();

  /**
   * <code>string message = 2;</code>
   * @return The message.
   */
  java.lang.String getMessage();
  /**
   * <code>string message = 2;</code>
   * @return The bytes for message.
   */
  com.google.protobuf.ByteString
      getMessageBytes();

  /**
   * <code>bool auth_enabled = 3;</code>
   * @return The authEnabled.
   */
  boolean getAuthEnabled();
}
