package com.synedex.ui.stage

/** Default content type for preset list items: none. */
object SoundPresetDefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all preset rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
