/*
 * Bundles the license store, activity, device info and shared UI states into a no-argument
 * callback that runs checkLicense with them each time it is invoked.
 */
package com.evdarix.television

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

internal class CheckLicenseAction(
    private val licenseStore: LicenseStore,
    private val activity: ComponentActivity,
    private val licenseCheckingState: MutableState<Boolean>,
    private val deviceInfo: LicenseDeviceInfo,
    private val licenseState: MutableState<LicenseState>,
    private val licenseGateOpenState: MutableState<Boolean>,
    private val playingState: MutableState<MediaEntry?>,
    private val sectionState: MutableState<Section>,
    private val showSourcesState: MutableState<Boolean>,
    private val enteredAppState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The same MutableState objects go in on every call, so any writes checkLicense makes are
        // seen by the other holders. The four Boolean states must stay in parameter order.
        checkLicense(licenseStore, activity, licenseCheckingState, deviceInfo, licenseState, licenseGateOpenState, playingState, sectionState, showSourcesState, enteredAppState)
    }
}
