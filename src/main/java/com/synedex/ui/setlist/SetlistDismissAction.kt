package com.synedex.ui.setlist

/**
 * Acción que descarta el aviso actual del setlist.
 */
class SetlistDismissAction(private val model: SetlistViewModel) : () -> Unit {
    /**
     * Each call just forwards to dismissMessage on the same model.
     */
    override fun invoke() {
        model.dismissMessage()
    }
}
