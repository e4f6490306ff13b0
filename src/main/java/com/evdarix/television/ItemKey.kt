package com.evdarix.television

// Maps a list index to the key of the item at that index.
class ItemKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when index is outside the range of items.
     */
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
