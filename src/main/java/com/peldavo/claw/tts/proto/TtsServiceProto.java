/*
 * Provides a registerAllExtensions hook that adds nothing to the registry.
 */
package com.peldavo.claw.tts.proto;

public final class TtsServiceProto {
  private TtsServiceProto() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
}
