package com.synedex.license

/**
 * Cotas por edicao. FULL = ilimitado; DEMO = cotas reduzidas.
 */
data class FeatureLimits(
    val maxSetlists: Int,
    val maxSongsPerSetlist: Int,
    val maxSongsWithTrack: Int,          // musicas com base gravada/associada
    val maxRecordingMs: Long,            // duracao maxima de gravacao (0 na edicao completa)
    val cuePads: Int,                    // Loops/Cues (de 8) acessiveis
    val compressedRecording: Boolean,    // gravacao compacta
    val stagePads: Int = Int.MAX_VALUE,  // pads da aba Palco
) {
    /**
     * Counts the pads being added: with DEMO's 3, used 2 plus adding 2 gives 4 and is refused.
     */
    fun canAddStagePads(used: Int, adding: Int = 1) = used + adding <= stagePads
    fun canAddSetlist(existing: Int) = existing < maxSetlists
    fun canAddSong(songsInSetlist: Int) = songsInSetlist < maxSongsPerSetlist
    /** checa quantas outras musicas ja tem base */
    fun canAddTrack(otherSongsWithTrack: Int) = otherSongsWithTrack < maxSongsWithTrack
    /**
     * With DEMO's cuePads 2, only indices 0 and 1 pass.
     */
    fun cuePadAllowed(index: Int) = index < cuePads

    companion object {
        /**
         * Positional arguments: maxRecordingMs is 0 and cuePads 8; stagePads keeps its
         * Int.MAX_VALUE default.
         */
        val FULL = FeatureLimits(Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, 0, 8, true)
        val DEMO = FeatureLimits(
            maxSetlists = 1,
            maxSongsPerSetlist = 5,
            maxSongsWithTrack = 2,
            maxRecordingMs = 5 * 60 * 1000L,
            cuePads = 2,
            compressedRecording = false,
            stagePads = 3,
        )
        const val UPGRADE_HINT = "Ative a versao completa na aba AUDIO (codigo de ativacao)."
    }
}
