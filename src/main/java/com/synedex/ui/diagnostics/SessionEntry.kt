package com.synedex.ui.diagnostics

import com.synedex.diag.SessionSummary
import java.io.File

/** One recorded session: a log file, its parsed summary if any, and whether it is the current one. */
data class SessionEntry(val file: File, val summary: SessionSummary?, val current: Boolean)
