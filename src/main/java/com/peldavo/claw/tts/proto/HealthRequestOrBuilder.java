/*
 * Read-only view shared by the field-less HealthRequest message and its Builder; it adds nothing
 * to MessageLiteOrBuilder.
 */
package com.peldavo.claw.tts.proto;

import com.google.protobuf.MessageLiteOrBuilder;

public interface HealthRequestOrBuilder extends
        MessageLiteOrBuilder {

}
