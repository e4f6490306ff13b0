/*
 * Stores favourite ids as a string set in private shared preferences, where each toggle adds or
 * removes one id.
 */
package com.evdarix.television

import android.content.Context

class FavoriteStore(context: Context) {
    private val prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
    fun all(): Set<String> = prefs.getStringSet("ids", emptySet())?.toSet().orEmpty()
    fun toggle(id: String) {
        val next = all().toMutableSet()
        // add returns false when the id is already present, so toggling twice removes it again.
        if (!next.add(id)) next.remove(id)
        prefs.edit().putStringSet("ids", next).apply()
    }
}
