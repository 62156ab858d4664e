package com.synedex.ui.setlist

/**
 * Private at top level, so only code in this file can use it.
 */
private enum class ListDialog { Create, Rename, Delete }
