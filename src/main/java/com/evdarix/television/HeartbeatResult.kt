/*
 * Carries the outcome of a heartbeat check: a success flag, a numeric code and an optional
 * message.
 */
package com.evdarix.television

data class HeartbeatResult(val ok: Boolean, val code: Int, val message: String = "")
