/*
 * Declares an empty singleton object in the storage package, with no fields or methods.
 */
package com.peldavo.claw.common.storage

object DatabaseManager {
}
