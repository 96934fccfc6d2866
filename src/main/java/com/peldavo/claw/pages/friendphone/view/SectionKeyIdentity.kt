/*
 * Sort key that orders sections by their own name string.
 */
package com.peldavo.claw.pages.friendphone.view

private val SectionKeyIdentity: (String) -> Comparable<*> = { section -> section }
