package com.synedex.catalog

/** Pad de kit : une ou plusieurs parties. */
data class KitPad(val name: String, val color: Int, val parts: List<KitPart>)
