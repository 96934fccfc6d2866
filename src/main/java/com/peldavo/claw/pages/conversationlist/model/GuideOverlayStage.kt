/*
 * Maps overlay stages to their stored strings. from trims and lowercases its input, so " Done "
 * gives DONE and unknown text gives DEPLOYING.
 */
package com.peldavo.claw.pages.conversationlist.model

enum class GuideOverlayStage(val value: String) {
    DEPLOYING("deploying"),
    DEPLOYED("deployed"),
    CREATING("creating"),
    DONE("done"),
    FAILED("failed"),
    HIDDEN("hidden"),
    ;

    companion object {
        fun from(value: String): GuideOverlayStage {
            return entries.firstOrNull { it.value == value.trim().lowercase() } ?: DEPLOYING
        }
    }
}
