/*
 * Packages the activity, license and gate states, store, device info and the entries list into a
 * no-argument callback that calls logoutLicense.
 */
package com.evdarix.television

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

internal class LogoutLicenseAction(
    private val activity: ComponentActivity,
    private val licenseState: MutableState<LicenseState>,
    private val licenseStore: LicenseStore,
    private val deviceInfo: LicenseDeviceInfo,
    private val licenseGateOpenState: MutableState<Boolean>,
    private val enteredAppState: MutableState<Boolean>,
    private val entriesState: MutableState<List<MediaEntry>>
) : () -> Unit {
    override fun invoke() {
        // licenseGateOpenState and enteredAppState are both Boolean states, so their positions
        // must match logoutLicense's parameters.
        logoutLicense(activity, licenseState, licenseStore, deviceInfo, licenseGateOpenState, enteredAppState, entriesState)
    }
}
