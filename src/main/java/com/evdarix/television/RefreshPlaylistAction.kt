/*
 * Captures the activity, provider, loading, error, settings and entries states, plus the
 * repository and playlist cache store, in a no-argument callback that calls refreshPlaylist.
 */
package com.evdarix.television

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

internal class RefreshPlaylistAction(
    private val activity: ComponentActivity,
    private val providerState: MutableState<ProviderConfig?>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val repo: M3uRepository,
    private val playlistCacheStore: PlaylistCacheStore,
    private val settingsState: MutableState<AppSettings>,
    private val entriesState: MutableState<List<MediaEntry>>
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional and must follow refreshPlaylist's parameter order.
        refreshPlaylist(activity, providerState, loadingState, errorState, repo, playlistCacheStore, settingsState, entriesState)
    }
}
