package com.synedex.ui.catalog

private fun openLink(open: () -> Result<Unit>) {
    // open()'s Result is dropped; callers learn nothing of a failed launch.
    open()
}
