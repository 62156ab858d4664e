package com.synedex.ui.diagnostics

/**
 * Ignores its argument and returns null for every item.
 */
private object SessionItemNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
