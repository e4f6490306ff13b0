package com.evdarix.television

// Maps a list index to the key of the item at that index.
class ItemKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when p1 is outside the range of items.
     */
    override operator fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
