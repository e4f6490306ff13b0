/*
 * Key function that ignores its argument and always returns null.
 */
package com.evdarix.television

object NoKey : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
