/*
 * Draws one media entry as a single horizontal row: a kind badge, the name and group, a label that
 * appears only for the live section, a favorite star and a play button. All data arrives through
 * the constructor, and invoke must run inside a composition. Nothing is changed here: clicks are
 * passed to the caller's onFavorite and onPlay callbacks. The selected flag drives the badge
 * gradient, the name weight and the colors, and settings.compact shrinks the padding, the badge
 * and the play glyph.
 */
package com.evdarix.television

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MediaRowContent(
    private val settings: AppSettings,
    private val selected: Boolean,
    private val section: Section,
    private val onFavorite: (MediaEntry) -> Unit,
    private val item: MediaEntry,
    private val onPlay: (MediaEntry, String, Int) -> Unit,
    private val safeGroup: String,
    private val visible: List<MediaEntry>,
    private val favorites: Set<String>,
) {
    @Composable
    operator fun invoke() {
        Row(modifier = Modifier.padding(if (settings.compact) 10.dp else 13.dp), verticalAlignment = Alignment.CenterVertically) {
            // The badge shows "TV" for LIVE, "S" for SERIES and "▶" for every other kind.
            Box(
                modifier = Modifier
                    .size(if (settings.compact) 42.dp else 50.dp)
                    .background(
                        if (selected) Brush.linearGradient(listOf(BLUE, PURPLE)) else Brush.linearGradient(listOf(PANEL2, Color(0xFF203657))),
                        RoundedCornerShape(14.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) { Text(text = if (item.kind == MediaKind.LIVE) "TV" else if (item.kind == MediaKind.SERIES) "S" else "▶", color = Color.White, fontWeight = FontWeight.Black) }
            Spacer(modifier = Modifier.width(12.dp))
            // The weight takes the width left after the fixed-size badge, label and buttons, so
            // long names and groups get cut with an ellipsis instead of pushing the buttons out.
            Column(modifier = Modifier.weight(1f)) {
                Text(item.name, fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(
                    item.group,
                    color = if (selected) CYAN else MUTED,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The label and its spacer appear only in the LIVE section, and their text and color
            // switch with selection.
            if (section == Section.LIVE) {
                Text(
                    text = if (selected) "PREVIEW" else "APERÇU",
                    color = if (selected) GOOD else MUTED,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            // Keying remember on onFavorite and item keeps the same click lambda across
            // recompositions until one of them changes.
            TextButton(onClick = remember(onFavorite, item) { { onFavorite(item) } }) {
                // Favorites match by id, as the toggle stores them; identical playlist lines share it.
                Text(if (favorites.contains(item.id)) "★" else "☆")
            }
            // indexOf matches by equality, so with visible [a, b, c] and item b it passes 1. It
            // passes the first equal entry, or -1 if item is not in visible.
            Button(
                onClick = remember(onPlay, item, safeGroup, visible) { { onPlay(item, safeGroup, visible.indexOf(item)) } },
                shape = RoundedCornerShape(12.dp),
            ) {
                Text("▶", fontSize = if (settings.compact) 12.sp else 14.sp)
            }
        }
    }
}
