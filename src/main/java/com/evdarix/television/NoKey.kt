package com.evdarix.television

/**
 * Key function that ignores its argument and always returns null.
 */
object NoKey : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? {
        return null
    }
}
