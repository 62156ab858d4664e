/*
 * Immutable snapshot of full-backup progress, status message and any pending manifest.
 */
package com.synedex.ui.diagnostics

import com.synedex.diag.FullBackup

/**
 * Defaults give an idle state: nothing busy, zero progress, no message.
 */
data class FullBackupState(
    val busy: String? = null,
    val done: Long = 0,
    val total: Long = 0,
    val message: String? = null,
    val pending: FullBackup.Manifest? = null
)
