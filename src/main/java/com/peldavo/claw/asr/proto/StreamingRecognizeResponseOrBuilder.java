/*
 * Declares the read accessors shared by the response message and its builder, so a caller can read
 * the same fields from either one.
 */
package com.peldavo.claw.asr.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

public interface StreamingRecognizeResponseOrBuilder extends
        MessageLiteOrBuilder {

    String getRequestId();

    /**
     * The message and its builder both answer with a new UTF-8 ByteString encoded from the String
     * field on each call.
     */
    ByteString getRequestIdBytes();

    boolean getIsFinal();

    String getLanguage();

    ByteString getLanguageBytes();

    String getText();

    ByteString getTextBytes();

    long getReceivedAudioMs();

    long getServerElapsedMs();

    int getChunkId();

    String getMessage();

    ByteString getMessageBytes();
}
