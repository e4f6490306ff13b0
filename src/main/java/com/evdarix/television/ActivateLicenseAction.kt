/*
 * Bundles the activity, license store, device info and shared UI states into a (String) -> Unit
 * callback that forwards each entered key to activateLicense.
 */
package com.evdarix.television

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

internal class ActivateLicenseAction(
    private val activity: ComponentActivity,
    private val licenseCheckingState: MutableState<Boolean>,
    private val deviceInfo: LicenseDeviceInfo,
    private val licenseStore: LicenseStore,
    private val licenseState: MutableState<LicenseState>,
    private val licenseGateOpenState: MutableState<Boolean>,
    private val playingState: MutableState<MediaEntry?>,
    private val sectionState: MutableState<Section>,
    private val showSourcesState: MutableState<Boolean>,
    private val enteredAppState: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(key: String) {
        // Arguments are passed by position and four of them are MutableState<Boolean>, so swapping
        // any two would still compile.
        activateLicense(activity, licenseCheckingState, deviceInfo, licenseStore, licenseState, licenseGateOpenState, playingState, sectionState, showSourcesState, enteredAppState, key)
    }
}
