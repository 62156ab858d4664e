package com.synedex.ui.catalog

import com.synedex.catalog.TimbreStore

/**
 * No item is passed; the store alone decides what gets dismissed.
 */
private fun dismiss(store: TimbreStore) = store.dismiss()
