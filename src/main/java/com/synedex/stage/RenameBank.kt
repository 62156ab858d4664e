package com.synedex.stage

import kotlinx.coroutines.flow.update

/** Renames the bank and mirrors the change into the in-memory StateFlows. */
private fun StageController.renameBankBody(name: String, id: Long) {
    // Blank names are ignored. Other names are trimmed and capped at 40 chars.
    if (name.isBlank()) return
    db.renameBank(id, name.trim().take(40))
    // Reload the list so its summaries show the new name.
    _banks.value = db.listBanks()
    // Mirror the new name into the open bank when it is the renamed one.
    _bank.update { if (it != null && it.id == id) it.copy(name = name.trim().take(40)) else it }
}
