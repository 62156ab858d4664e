package com.synedex.ui.catalog

private fun openLink(open: () -> Result<Unit>) {
    // The Result is not inspected, so a failed open returns normally.
    open()
}
