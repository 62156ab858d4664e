package com.synedex.ui.diagnostics

/**
 * 1024 × 1024 = 1,048,576 bytes; Long keeps larger multiples from overflowing Int.
 */
private const val MB = 1024L * 1024L
