/*
 * Media entry kinds; PlaylistCacheStore stores the name and falls back to LIVE.
 */
package com.evdarix.television

enum class MediaKind { LIVE, MOVIE, SERIES }
