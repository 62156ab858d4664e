package com.synedex.ui.catalog

import com.synedex.catalog.TimbreStore

/**
 * No item is passed; the store alone decides what gets cancelled.
 */
private fun cancel(store: TimbreStore) = store.cancel()
