package com.synedex.ui.catalog

/**
 * Returns null for every item, so no custom key is supplied.
 */
private object ItemsDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
