/*
 * One playlist item as a data class, so equality compares all seven fields.
 */
package com.evdarix.television

data class MediaEntry(
    val id: String,
    val name: String,
    val url: String,
    val group: String,
    val logo: String,
    val tvgId: String,
    val kind: MediaKind
)
