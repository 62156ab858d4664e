package com.synedex.ui.diagnostics

/**
 * Maps an item index to contentType(items[index]); an out-of-range index throws.
 */
private class SessionItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? { return invoke((p1 as Number).toInt()) }

    operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
