package com.peldavo.claw.pages.friendphone.view

// Sort key that places the "#" section after all others.
private val HashSectionLastKey: (String) -> Comparable<*> = { section -> if (section == "#") 1 else 0 }
