package com.synedex.ui.catalog

import com.synedex.catalog.TimbreItem
import com.synedex.catalog.TimbreStore

/**
 * Returns whatever the store's install gives for this item, unchanged.
 */
private fun install(store: TimbreStore, t: TimbreItem) = store.install(t)
