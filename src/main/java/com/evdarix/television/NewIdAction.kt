/*
 * Wraps ProviderStore.newId as a () -> String callback for passing to callers.
 */
package com.evdarix.television

internal class NewIdAction(private val store: ProviderStore) : () -> String {
    override fun invoke(): String = store.newId()
}
