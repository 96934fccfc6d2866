/*
 * Possible relations between the viewer and the profile shown on the detail page.
 */
package com.peldavo.claw.pages.frienddetail.viewmodel

enum class FriendDetailRelation { SELF, FRIEND, CAN_ADD, REQUEST_SENT, OWN_LOBSTER, OTHER_LOBSTER }
