package com.synedex.ui.library

/**
 * Always returns null, so no item is given an explicit key.
 */
private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
