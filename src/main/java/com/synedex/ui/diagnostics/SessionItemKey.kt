package com.synedex.ui.diagnostics

private class SessionItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    /**
     * The argument must be a Number index; anything else throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? { return invoke((p1 as Number).toInt()) }

    operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
