package com.synedex.setlist

/** Resumo de um repertório: nome e quantas músicas tem. */
data class SetlistSummary(val id: Long, val name: String, val songCount: Int)
