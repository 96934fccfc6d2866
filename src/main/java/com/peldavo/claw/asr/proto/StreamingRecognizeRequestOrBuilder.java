package com.peldavo.claw.asr.proto;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read view shared by the request and its builder. The payload is a oneof, so at most one of
 * config, audio or finish is set. Setting one replaces any other.
 */
public interface StreamingRecognizeRequestOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.peldavo.claw.asr.proto.StreamingRecognizeRequest)
    MessageLiteOrBuilder {

  /**
   * <pre>
   * 初始流配置。
   * </pre>
   *
   * <code>.qwen3asr.streaming.v1.StreamConfig config = 1;</code>
   */
  boolean hasConfig();
  /**
   * <pre>
   * 初始流配置。
   * </pre>
   *
   * <code>.qwen3asr.streaming.v1.StreamConfig config = 1;</code>
   */
  com.peldavo.claw.asr.proto.StreamConfig getConfig();

  /**
   * <pre>
   * 音频数据块。
   * </pre>
   *
   * <code>.qwen3asr.streaming.v1.AudioChunk audio = 2;</code>
   */
  boolean hasAudio();
  /**
   * <pre>
   * 音频数据块。
   * </pre>
   *
   * <code>.qwen3asr.streaming.v1.AudioChunk audio = 2;</code>
   */
  com.peldavo.claw.asr.proto.AudioChunk getAudio();

  /**
   * <pre>
   * 标记音频流结束的信号。
   * </pre>
   *
   * <code>bool finish = 3;</code>
   */
  boolean hasFinish();
  /**
   * <pre>
   * 标记音频流结束的信号。
   * </pre>
   *
   * <code>bool finish = 3;</code>
   */
  boolean getFinish();

  /**
   * Returns PAYLOAD_NOT_SET when nothing is set. Getters for an unset branch return the default
   * instance or false, so switch on this instead.
   */
  public com.peldavo.claw.asr.proto.StreamingRecognizeRequest.PayloadCase getPayloadCase();
}
