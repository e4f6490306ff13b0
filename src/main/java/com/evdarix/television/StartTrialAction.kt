/*
 * Binds the activity, device info, license store and UI states, including trialUnavailableState,
 * into a no-argument callback that calls startTrial each time it is invoked.
 */
package com.evdarix.television

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

internal class StartTrialAction(
    private val activity: ComponentActivity,
    private val licenseCheckingState: MutableState<Boolean>,
    private val deviceInfo: LicenseDeviceInfo,
    private val trialUnavailableState: MutableState<Boolean>,
    private val licenseStore: LicenseStore,
    private val licenseState: MutableState<LicenseState>,
    private val licenseGateOpenState: MutableState<Boolean>,
    private val playingState: MutableState<MediaEntry?>,
    private val sectionState: MutableState<Section>,
    private val showSourcesState: MutableState<Boolean>,
    private val enteredAppState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // All eleven values are passed by position and five are MutableState<Boolean>, so a
        // swapped pair would still compile but would reach the wrong flag.
        startTrial(activity, licenseCheckingState, deviceInfo, trialUnavailableState, licenseStore, licenseState, licenseGateOpenState, playingState, sectionState, showSourcesState, enteredAppState)
    }
}
