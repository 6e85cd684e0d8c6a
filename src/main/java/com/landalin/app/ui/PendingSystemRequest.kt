/*
 * Pairs a PendingIntent with a token, by default a random UUID.
 */
package com.landalin.app.ui

import android.app.PendingIntent
import java.util.UUID

data class PendingSystemRequest(
    val token: String = UUID.randomUUID().toString(),
    val pendingIntent: PendingIntent
)
