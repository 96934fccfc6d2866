package com.peldavo.claw.asr.proto;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read-only view shared by StreamConfig and its builder. Each string field has two getters: one
 * returns the decoded text, the Bytes form returns the raw UTF-8. There are no has-methods, so an
 * unset number reads as 0 and an unset string as empty. Callers cannot tell "not sent" apart from
 * zero or "". The hotwords list may be empty.
 */
public interface StreamConfigOrBuilder extends
    // @@protoc_insertion_point(interface_extends:qwen3asr.streaming.v1.StreamConfig)
    MessageLiteOrBuilder {

  /**
   * <pre>
   * 客户端提供的请求 ID。
   * </pre>
   *
   * @return The requestId.
   */
  java.lang.String getRequestId();
  /**
   * <pre>
   * 客户端提供的请求 ID。
   * </pre>
   *
   * @return The bytes for requestId.
   */
  com.google.protobuf.ByteString
      getRequestIdBytes();

  /**
   * <pre>
   * 音频采样率（Hz）。
   * </pre>
   *
   * @return The sampleRate.
   */
  int getSampleRate();

  /**
   * <pre>
   * 目标语言。
   * </pre>
   *
   * @return The language.
   */
  java.lang.String getLanguage();
  /**
   * <pre>
   * 目标语言。
   * </pre>
   *
   * @return The bytes for language.
   */
  com.google.protobuf.ByteString
      getLanguageBytes();

  /**
   * <pre>
   * 块大小（毫秒）。
   * </pre>
   *
   * @return The chunkSizeMs.
   */
  int getChunkSizeMs();

  /**
   * <pre>
   * 非固定块数。
   * </pre>
   *
   * @return The unfixedChunkNum.
   */
  int getUnfixedChunkNum();

  /**
   * <pre>
   * 非固定 tokens 数量。
   * </pre>
   *
   * @return The unfixedTokenNum.
   */
  int getUnfixedTokenNum();

  /**
   * <pre>
   * 可选的上下文文本。
   * </pre>
   *
   * @return The context.
   */
  java.lang.String getContext();
  /**
   * <pre>
   * 可选的上下文文本。
   * </pre>
   *
   * @return The bytes for context.
   */
  com.google.protobuf.ByteString
      getContextBytes();

  /**
   * <pre>
   * 可选的热词列表。
   * </pre>
   *
   * @return A list containing the hotwords.
   */
  java.util.List<java.lang.String>
      getHotwordsList();
  /**
   * <pre>
   * 可选的热词列表。
   * </pre>
   *
   * @return The count of hotwords.
   */
  int getHotwordsCount();
  /**
   * <pre>
   * 可选的热词列表。
   * </pre>
   *
   * @param index The index of the element to return.
   * @return The hotwords at the given index.
   */
  java.lang.String getHotwords(int index);
  /**
   * <pre>
   * 可选的热词列表。
   * </pre>
   *
   * @param index The index of the value to return.
   * @return The bytes of the hotwords at the given index.
   */
  com.google.protobuf.ByteString
      getHotwordsBytes(int index);
}
