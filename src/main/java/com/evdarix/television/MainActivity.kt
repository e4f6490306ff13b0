/*
 * Hosts the whole TV app in one Compose root that owns all screen state and shows a single screen
 * at a time. The state lives in remembered MutableState holders. These holders are passed into
 * action objects and into the top-level functions below, which update them from lifecycleScope
 * coroutines after calling the licence server or the playlist loader. At start the stored licence
 * is checked. Activation and trial results go through applyLicense, a heartbeat loop can close the
 * licence gate, and logout wipes the stored session. Playlists come from the per-provider cache
 * first and are fetched only when the licence is active and nothing is cached.
 */
package com.evdarix.television

import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI is Compose, rooted at EvdarixRoot.
        setContent { EvdarixRoot() }
    }
}

/**
 * The context is cast to ComponentActivity because the helper functions launch their coroutines on
 * its lifecycleScope.
 */
@Composable
fun EvdarixRoot() {
    val context = LocalContext.current as ComponentActivity
    val providerStore = remember { ProviderStore(context) }
    val playlistCacheStore = remember { PlaylistCacheStore(context) }
    val favoriteStore = remember { FavoriteStore(context) }
    val settingsStore = remember { SettingsStore(context) }
    val licenseStore = remember { LicenseStore(context) }
    val repo = remember { M3uRepository() }
    // orEmpty turns a null ANDROID_ID into a blank string, which ensureDeviceId replaces with a
    // UUID.
    val androidId = remember {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }
    // This is computed once per composition, and after the first install run the stored id wins
    // even if ANDROID_ID changes.
    val deviceId = remember {
        licenseStore.ensureDeviceId(androidId)
    }
    // It is built once from the fixed device id and passed to every licence request below.
    val deviceInfo = remember {
        LicenseApi.deviceInfo(context, deviceId)
    }
    val settingsState = remember {
        mutableStateOf(settingsStore.load())
    }
    var settings by settingsState
    var showSplash by remember { mutableStateOf(true) }
    val enteredAppState = remember { mutableStateOf(false) }
    var enteredApp by enteredAppState
    val licenseCheckingState = remember { mutableStateOf(false) }
    val licenseChecking by licenseCheckingState
    // The status starts as "active" only when an activation was saved and a key or token is
    // stored, so a returning user can pass the gate before the server answers.
    val licenseState = remember {
        mutableStateOf(
            LicenseState(
                key = licenseStore.key(),
                status = if (licenseStore.activated() && (licenseStore.key().isNotBlank() || licenseStore.token().isNotBlank())) "active" else "unknown",
                token = licenseStore.token()
            )
        )
    }
    var license by licenseState
    val trialUnavailableState = remember { mutableStateOf(false) }
    val trialUnavailable by trialUnavailableState
    // The gate flag is separate from the status: LicenseScreen stays up unless both are true.
    val licenseUnlockedState = remember {
        mutableStateOf(licenseStore.activated())
    }
    var licenseUnlocked by licenseUnlockedState
    var providers by remember { mutableStateOf(providerStore.all()) }
    val activeProviderState = remember { mutableStateOf(providerStore.default()) }
    var activeProvider by activeProviderState
    // Keyed on the provider id, so switching provider re-creates this holder from that provider's
    // cache.
    val entriesState = remember(activeProvider?.id) {
        mutableStateOf(activeProvider?.let { playlistCacheStore.load(it.id) }.orEmpty())
    }
    var entries by entriesState
    var favorites by remember { mutableStateOf(favoriteStore.all()) }
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val errorState = remember { mutableStateOf("") }
    val error by errorState
    // With no configured provider, the provider editor opens first after the entry screen.
    val showProvidersState = remember { mutableStateOf(activeProvider == null) }
    var showProviders by showProvidersState
    val playerState = remember { mutableStateOf<MediaEntry?>(null) }
    var player by playerState
    val sectionState = remember { mutableStateOf(Section.HOME) }
    var section by sectionState
    // These per-section maps keep the chosen group and the visible-item count, so returning from
    // the player restores the list where it was.
    val selectedGroupBySection = remember { mutableStateMapOf<Section, String>() }
    val returnIndexBySection = remember { mutableStateMapOf<Section, Int>() }
    // Recomputed whenever the licence value changes. A trial that is not active is reported as
    // expired, and negative seconds clamp to 0; for example, 90 s remaining gives remainingMs
    // 90000. Licences of other kinds get a default TrialState.
    val trialState = remember(license) {
        if (license.kind.equals("trial", ignoreCase = true)) {
            TrialState(
                active = license.active,
                expired = !license.active,
                remainingMs = license.remainingSeconds.coerceAtLeast(0) * 1000L
            )
        } else {
            TrialState()
        }
    }

    // Both are rebuilt on each recomposition but receive the state holders rather than their
    // values, so their coroutines write into the shared state.
    val checkLicenseAction = CheckLicenseAction(licenseStore, context, licenseCheckingState, deviceInfo, licenseState, licenseUnlockedState, playerState, sectionState, showProvidersState, enteredAppState)
    val refreshPlaylistAction = RefreshPlaylistAction(context, activeProviderState, loadingState, errorState, repo, playlistCacheStore, settingsState, entriesState)

    // If no provider was found during the first composition, it reads the store again, then
    // validates the stored licence with the server once.
    LaunchedEffect(Unit) {
        if (activeProvider == null) {
            activeProvider = providerStore.default()
            providers = providerStore.all()
            showProviders = activeProvider == null
        }
        checkLicenseAction()
    }

    // The splash lasts a fixed 10 seconds whatever the licence check does, matching the countdown
    // given to SplashScreen.
    LaunchedEffect(Unit) {
        delay(10_000)
        showSplash = false
    }

    // This re-runs when the licence becomes active or the provider changes, and nothing loads
    // while locked. It goes to the network only when both the state and the cache are empty.
    LaunchedEffect(license.active, activeProvider?.id) {
        val provider = activeProvider ?: return@LaunchedEffect
        if (!license.active) return@LaunchedEffect
        if (entries.isEmpty()) {
            val cached = playlistCacheStore.load(provider.id)
            if (cached.isNotEmpty()) {
                entries = cached
            } else {
                refreshPlaylistAction()
            }
        }
    }

    // A change in any key cancels the running loop and starts a new one, and polling begins only
    // after the user passed the entry screen.
    LaunchedEffect(enteredApp, license.active, license.token) {
        if (!enteredApp || !license.active || license.token.isBlank()) return@LaunchedEffect
        // Heartbeat every 30 s; a 401/403 with a terminal message closes the licence gate.
        while (enteredApp && license.active && license.token.isNotBlank()) {
            val check = LicenseApi.heartbeat(license.token, deviceInfo)
            // Any other failure, such as another status code or a 401 whose message lacks these
            // words, is ignored and polling continues.
            val disabledByServer = !check.ok && check.code in listOf(401, 403)
            if (disabledByServer &&
                check.message.lowercase().let {
                    "expired" in it || "revoked" in it || "suspended" in it ||
                        "expir" in it || "révoqu" in it || "suspend" in it
                }
            ) {
                license = license.copy(
                    status = "inactive",
                    message = check.message.ifBlank { "Licence désactivée par le serveur." },
                )
                // Clearing the gate flag returns the UI to LicenseScreen; the stored key and token
                // are kept here, so the next start checks them again.
                licenseUnlocked = false
                return@LaunchedEffect
            }
            delay(30_000)
        }
    }

    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = BLUE,
            secondary = CYAN,
            background = Color(0xFF04070D),
            surface = Color(0xFF101827),
            onSurface = Color(0xFFF5F8FF),
            onBackground = Color(0xFFF5F8FF)
        )
    ) {
        // The licence gate needs both an active status and the unlocked flag, so a server-active
        // state with a closed gate still shows LicenseScreen.
        if (showSplash) {
            SplashScreen(totalSeconds = 10)
        } else if (!license.active || !licenseUnlocked) {
            LicenseScreen(
                license.key.ifBlank { licenseStore.key() },
                state = license,
                checking = licenseChecking,
                deviceId = deviceId,
                trialState = trialState,
                trialAvailable = trialUnavailable || license.kind.equals("trial", ignoreCase = true),
                onActivate = ActivateLicenseAction(context, licenseCheckingState, deviceInfo, licenseStore, licenseState, licenseUnlockedState, playerState, sectionState, showProvidersState, enteredAppState),
                onStartTrial = StartTrialAction(context, licenseCheckingState, deviceInfo, trialUnavailableState, licenseStore, licenseState, licenseUnlockedState, playerState, sectionState, showProvidersState, enteredAppState)
            )
        } else if (!enteredApp) {
            // Entering sets enteredApp, which also starts the heartbeat loop above.
            EntryScreen(language = settings.language, onEnter = { enteredApp = true })
        } else if (player != null) {
            // Leaving clears the player, and the shell reopens with the section's remembered group
            // and position.
            PlayerScreen(
                item = player!!,
                settings = settings,
                onExit = { player = null }
            )
        } else if (showProviders) {
            // Saving, loading or deleting re-reads the store and makes its default the active
            // provider. Entries are then taken from that provider's cache only, and the effect
            // above fetches when the cache is empty. Closing does nothing while no provider
            // exists.
            ProviderScreen(
                providers = providers,
                activeProviderId = activeProvider?.id,
                newId = NewIdAction(providerStore),
                onSave = {
                    providerStore.save(it)
                    providers = providerStore.all()
                    activeProvider = providerStore.default()
                    showProviders = false
                    entries = activeProvider?.let { p -> playlistCacheStore.load(p.id) }.orEmpty()
                },
                onLoad = {
                    providerStore.setActive(it.id)
                    activeProvider = providerStore.default()
                    showProviders = false
                    entries = activeProvider?.let { p -> playlistCacheStore.load(p.id) }.orEmpty()
                },
                onDelete = {
                    playlistCacheStore.clear(it.id)
                    providerStore.delete(it.id)
                    providers = providerStore.all()
                    activeProvider = providerStore.default()
                    entries = activeProvider?.let { p -> playlistCacheStore.load(p.id) }.orEmpty()
                },
                onClose = { if (activeProvider != null) showProviders = false }
            )
        } else {
            // Sections not visited yet start on group "Toutes" at position 0.
            MainShell(
                providerName = activeProvider?.name.orEmpty(),
                entries = entries,
                favorites = favorites,
                loading = loading,
                error = error,
                section = section,
                settings = settings,
                licenseState = license,
                trialState = trialState,
                deviceId = deviceId,
                selectedGroup = selectedGroupBySection[section] ?: "Toutes",
                initialVisibleItems = returnIndexBySection[section] ?: 0,
                onSectionChange = { section = it },
                onGroupChange = { selectedGroupBySection[section] = it },
                onPlay = { item, selectedGroup, visibleItems ->
                    selectedGroupBySection[section] = selectedGroup
                    returnIndexBySection[section] = visibleItems
                    player = item
                },
                onToggleFavorite = {
                    favoriteStore.toggle(it.id)
                    favorites = favoriteStore.all()
                },
                onRefresh = refreshPlaylistAction,
                onProviders = { showProviders = true },
                onSettings = {
                    settings = it
                    settingsStore.save(it)
                },
                onActivateLicense = checkLicenseAction,
                onLogout = LogoutLicenseAction(context, licenseState, licenseStore, deviceInfo, licenseUnlockedState, enteredAppState, entriesState)
            )
        }
    }
}

/**
 * Merges a server result into the UI state: a blank key falls back to the normalised fallbackKey,
 * and a blank token falls back to the stored token. Only an active result is saved and unlocks the
 * gate. It also closes the player and the provider editor, resets the section to HOME and routes
 * the user through the entry screen again. An inactive result is only shown.
 */
internal fun applyLicense(
    licenseStore: LicenseStore,
    licenseState: MutableState<LicenseState>,
    licenseGateOpenState: MutableState<Boolean>,
    playingState: MutableState<MediaEntry?>,
    sectionState: MutableState<Section>,
    showSourcesState: MutableState<Boolean>,
    enteredAppState: MutableState<Boolean>,
    result: LicenseState,
    fallbackKey: String = ""
) {
    var license by licenseState
    var licenseUnlocked by licenseGateOpenState
    var player by playingState
    var section by sectionState
    var showProviders by showSourcesState
    var enteredApp by enteredAppState
    // For example, a result with no key and fallbackKey " ab12 " stores "AB12".
    val key = result.key.ifBlank { fallbackKey.trim().uppercase() }
    val token = result.token.ifBlank { licenseStore.token() }
    license = result.copy(key = key, token = token)
    if (license.active) {
        licenseStore.saveSession(key, token)
        licenseUnlocked = true
        player = null
        section = Section.HOME
        showProviders = false
        enteredApp = false
    }
}

/**
 * Sends a typed key to the server and applies the answer; the checking flag covers the time the
 * request is in flight.
 */
internal fun activateLicense(
    activity: ComponentActivity,
    licenseCheckingState: MutableState<Boolean>,
    deviceInfo: LicenseDeviceInfo,
    licenseStore: LicenseStore,
    licenseState: MutableState<LicenseState>,
    licenseGateOpenState: MutableState<Boolean>,
    playingState: MutableState<MediaEntry?>,
    sectionState: MutableState<Section>,
    showSourcesState: MutableState<Boolean>,
    enteredAppState: MutableState<Boolean>,
    key: String
) {
    var licenseChecking by licenseCheckingState
    // The key is normalised the same way LicenseStore saves it, and a blank key returns before any
    // request or state change.
    val cleanKey = key.trim().uppercase()
    if (cleanKey.isBlank()) return
    licenseChecking = true
    activity.lifecycleScope.launch {
        val result = LicenseApi.activate(cleanKey, deviceInfo)
        applyLicense(licenseStore, licenseState, licenseGateOpenState, playingState, sectionState, showSourcesState, enteredAppState, result, cleanKey)
        licenseChecking = false
    }
}

/**
 * Revalidates the stored key or token. Nothing happens when both are blank. An active answer goes
 * through applyLicense. When the answer is inactive but this device was activated before, only an
 * explicit expiry, revocation or suspension locks the gate; any other failure, such as an
 * unreachable server, keeps the remembered licence usable. Without a prior activation the server
 * result is shown as it is.
 */
internal fun checkLicense(
    licenseStore: LicenseStore,
    activity: ComponentActivity,
    licenseCheckingState: MutableState<Boolean>,
    deviceInfo: LicenseDeviceInfo,
    licenseState: MutableState<LicenseState>,
    licenseGateOpenState: MutableState<Boolean>,
    playingState: MutableState<MediaEntry?>,
    sectionState: MutableState<Section>,
    showSourcesState: MutableState<Boolean>,
    enteredAppState: MutableState<Boolean>
) {
    var licenseChecking by licenseCheckingState
    var license by licenseState
    var licenseUnlocked by licenseGateOpenState
    val key = licenseStore.key()
    val token = licenseStore.token()
    if (key.isBlank() && token.isBlank()) return
    licenseChecking = true
    activity.lifecycleScope.launch {
        val result = LicenseApi.check(key, token, deviceInfo)
        if (result.active) {
            applyLicense(licenseStore, licenseState, licenseGateOpenState, playingState, sectionState, showSourcesState, enteredAppState, result, key)
        } else if (licenseStore.activated()) {
            // The status must equal one of these words, while the message is matched by substring;
            // for example "Licence expirée" matches through "expir".
            val explicitlyExpired = result.status.lowercase() in listOf("expired", "revoked", "suspended") ||
                result.message.lowercase().let {
                    "expired" in it || "revoked" in it || "suspended" in it || "expir" in it || "révoqu" in it || "suspend" in it
                }
            if (explicitlyExpired) {
                license = result.copy(key = result.key.ifBlank { key }, token = result.token.ifBlank { token })
                licenseUnlocked = false
            } else {
                // This copies the earlier in-memory state, not the result, and marks it active
                // with a local message.
                license = license.copy(
                    key = key,
                    status = "active",
                    token = token,
                    message = "Licence mémorisée et reconnue sur cet appareil."
                )
                licenseUnlocked = true
            }
        } else {
            license = result
        }
        licenseChecking = false
    }
}

/**
 * Requests a trial using only device info. On success, the returned key doubles as the fallback,
 * so applyLicense stores whatever key the server sent.
 */
internal fun startTrial(
    activity: ComponentActivity,
    licenseCheckingState: MutableState<Boolean>,
    deviceInfo: LicenseDeviceInfo,
    trialUnavailableState: MutableState<Boolean>,
    licenseStore: LicenseStore,
    licenseState: MutableState<LicenseState>,
    licenseGateOpenState: MutableState<Boolean>,
    playingState: MutableState<MediaEntry?>,
    sectionState: MutableState<Section>,
    showSourcesState: MutableState<Boolean>,
    enteredAppState: MutableState<Boolean>
) {
    var licenseChecking by licenseCheckingState
    var trialUnavailable by trialUnavailableState
    var license by licenseState
    licenseChecking = true
    activity.lifecycleScope.launch {
        val result = LicenseApi.trial(deviceInfo)
        if (result.active) {
            trialUnavailable = false
            applyLicense(licenseStore, licenseState, licenseGateOpenState, playingState, sectionState, showSourcesState, enteredAppState, result, result.key)
        } else {
            // For example, a message "Trial already used" sets the flag through "trial", as does
            // the exact status trial_unavailable.
            trialUnavailable = result.status == "trial_unavailable" ||
                result.message.contains("trial", ignoreCase = true) ||
                result.message.contains("essai", ignoreCase = true)
            license = result
        }
        licenseChecking = false
    }
}

/**
 * Returns at once when no provider is active. Otherwise it sets loading and clears the error, then
 * fetches on lifecycleScope. Success replaces the entries and writes the cache. Failure keeps the
 * old entries and shows the exception message. Loading is cleared in every case.
 */
internal fun refreshPlaylist(
    activity: ComponentActivity,
    providerState: MutableState<ProviderConfig?>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    repo: M3uRepository,
    playlistCacheStore: PlaylistCacheStore,
    settingsState: MutableState<AppSettings>,
    entriesState: MutableState<List<MediaEntry>>
) {
    val current = providerState.value
    var loading by loadingState
    var error by errorState
    // This is read through the delegate inside the coroutine, so the userAgent and hideAdult in
    // effect when loading starts are used.
    val settings by settingsState
    var entries by entriesState
    if (current == null) return
    loading = true
    error = ""
    activity.lifecycleScope.launch {
        try {
            val loaded = repo.load(current.playlistUrl(), settings.userAgent)
            // The filter drops entries whose lower-cased group plus name contains a listed
            // substring, so group "XXX Live" is dropped. The filtered list is what gets cached, so
            // turning the setting off shows the hidden entries only after another refresh.
            val cleaned = if (settings.hideAdult) {
                loaded.filterNot { "adult" in "${it.group} ${it.name}".lowercase() || "xxx" in "${it.group} ${it.name}".lowercase() || "18+" in "${it.group} ${it.name}".lowercase() || "porn" in "${it.group} ${it.name}".lowercase() || "erotic" in "${it.group} ${it.name}".lowercase() }
            } else loaded
            entries = cleaned
            playlistCacheStore.save(current.id, cleaned)
        } catch (ex: Exception) {
            error = ex.message ?: "Impossible de charger la source IPTV."
        } finally {
            loading = false
        }
    }
}

/**
 * Logs out using the in-memory key and token, falling back to the stored ones.
 */
internal fun logoutLicense(
    activity: ComponentActivity,
    licenseState: MutableState<LicenseState>,
    licenseStore: LicenseStore,
    deviceInfo: LicenseDeviceInfo,
    licenseGateOpenState: MutableState<Boolean>,
    enteredAppState: MutableState<Boolean>,
    entriesState: MutableState<List<MediaEntry>>
) {
    var license by licenseState
    var licenseUnlocked by licenseGateOpenState
    var enteredApp by enteredAppState
    var entries by entriesState
    val key = license.key.ifBlank { licenseStore.key() }
    val token = license.token.ifBlank { licenseStore.token() }
    activity.lifecycleScope.launch {
        if (key.isNotBlank() || token.isNotBlank()) {
            // The server is called only when a key or token exists, and runCatching lets the local
            // logout go ahead even if that call fails.
            runCatching { LicenseApi.deactivate(key, token, deviceInfo) }
        }
        // This clears the key, token and activation but keeps the device id and the playlist
        // cache; with entries emptied, the load effect refills them from the cache after the next
        // activation.
        licenseStore.clear()
        license = LicenseState()
        licenseUnlocked = false
        enteredApp = false
        entries = emptyList()
    }
}
