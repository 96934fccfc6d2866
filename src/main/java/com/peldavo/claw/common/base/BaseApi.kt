/*
 * Base for API classes, whose call runs the block and rethrows its exceptions unchanged.
 */
package com.peldavo.claw.common.base

abstract class BaseApi {
    protected suspend fun <T> call(block: suspend () -> T): T {
        return block()
    }
}
