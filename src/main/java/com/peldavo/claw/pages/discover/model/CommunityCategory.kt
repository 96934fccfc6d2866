/*
 * Six community categories, each carrying the lowercase string kept in value.
 */
package com.peldavo.claw.pages.discover.model

enum class CommunityCategory(val value: String) {
    RECOMMENDED("recommended"),
    HOT("hot"),
    LATEST("latest"),
    LIFE("life"),
    WORK("work"),
    STUDY("study"),
}
