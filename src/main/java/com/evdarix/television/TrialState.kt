/*
 * Immutable snapshot of the trial period with helpers that round the remaining time for display.
 */
package com.evdarix.television

import kotlin.math.ceil

data class TrialState(
    val active: Boolean = false,
    val expired: Boolean = false,
    val startedAt: Long = 0L,
    val expiresAt: Long = 0L,
    val remainingMs: Long = 0L,
    val clockTampered: Boolean = false
) {
    /**
     * Days round up and hours round down. For example, 90,000,000 ms is 1.04 days, which shows as
     * 2 days, and the same value gives 25 hours.
     */
    val remainingDays: Int get() = if (remainingMs <= 0) 0 else ceil(remainingMs / 86_400_000.0).toInt()
    val remainingHours: Long get() = if (remainingMs <= 0) 0 else remainingMs / 3_600_000
}
