package com.synedex.stage

/** Bank summary: id + name only. */
data class BankSummary(val id: Long, val name: String)
