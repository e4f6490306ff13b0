/*
 * Records a one-time seven-day trial window in private SharedPreferences and evaluates it against
 * the system clock. start() writes the start, expiry and last-seen times only once. state() also
 * advances last_seen on each call.
 */
package com.evdarix.television

import android.content.Context

class TrialStore(context: Context) {
    private val p = context.getSharedPreferences("trial", Context.MODE_PRIVATE)

    fun hasStarted(): Boolean = p.getLong("started_at", 0L) > 0L

    fun start(): TrialState {
        val now = System.currentTimeMillis()
        // Calling start() again keeps the original window, so the trial cannot be extended this
        // way.
        if (!hasStarted()) {
            p.edit()
                .putLong("started_at", now)
                .putLong("expires_at", now + TRIAL_MS)
                .putLong("last_seen", now)
                .apply()
        }
        return state()
    }

    fun state(): TrialState {
        val now = System.currentTimeMillis()
        val startedAt = p.getLong("started_at", 0L)
        val expiresAt = p.getLong("expires_at", 0L)
        val lastSeen = p.getLong("last_seen", 0L)
        if (startedAt <= 0L || expiresAt <= 0L) return TrialState()

        // Anti time-travel simple: si le système recule fortement, on considère le cycle expiré.
        val tampered = lastSeen > 0L && now + CLOCK_TOLERANCE_MS < lastSeen
        if (!tampered && now > lastSeen) p.edit().putLong("last_seen", now).apply()
        if (tampered) return TrialState(active = false, expired = true, startedAt = startedAt, expiresAt = expiresAt, remainingMs = 0L, clockTampered = true)

        val remaining = (expiresAt - now).coerceAtLeast(0L)
        val active = remaining > 0L
        return TrialState(active = active, expired = !active, startedAt = startedAt, expiresAt = expiresAt, remainingMs = remaining, clockTampered = false)
    }

    companion object {
        /**
         * 7 × 24 × 60 × 60 × 1000 gives 604,800,000 ms.
         */
        private const val TRIAL_MS = 7L * 24L * 60L * 60L * 1000L
        private const val CLOCK_TOLERANCE_MS = 5L * 60L * 1000L
    }
}
