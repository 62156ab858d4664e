package com.synedex.midi

/**
 * Acoes que o usuario pode associar a um controle MIDI, com (id, rotulo, grupo).
 * [nativeId] e o identificador usado pelo nativo; [group] e so rotulacao de tela.
 */
enum class MidiTarget(val nativeId: Int, val label: String, val group: String) {
    /**
     * The native side uses nativeId, not ordinal. Ids must stay stable and unique, because fromId
     * and continuous go by nativeId.
     */
    PartVolume1(0, "Volume canal 1", "Faders"),
    PartVolume2(1, "Volume canal 2", "Faders"),
    PartVolume3(2, "Volume canal 3", "Faders"),
    PartVolume4(3, "Volume canal 4", "Faders"),
    MasterVolume(4, "Volume master", "Faders"),
    ReverbLevel(5, "Nivel do reverb", "Faders"),
    PartMute1(6, "Mudo canal 1", "Botoes"),
    PartMute2(7, "Mudo canal 2", "Botoes"),
    PartMute3(8, "Mudo canal 3", "Botoes"),
    PartMute4(9, "Mudo canal 4", "Botoes"),
    // Navegacao de pads e bancos.
    PadPrevious(10, "Pad anterior", "Pads e bancos"),
    PadNext(11, "Proximo pad", "Pads e bancos"),
    BankPrevious(12, "Banco anterior", "Pads e bancos"),
    BankNext(13, "Proximo banco", "Pads e bancos"),
    Panic(14, "PANIC", "Botoes"),
    // Disparo direto dos 16 pads.
    Pad1(15, "Pad 1", "Pads"), Pad2(16, "Pad 2", "Pads"), Pad3(17, "Pad 3", "Pads"),
    Pad4(18, "Pad 4", "Pads"), Pad5(19, "Pad 5", "Pads"), Pad6(20, "Pad 6", "Pads"),
    Pad7(21, "Pad 7", "Pads"), Pad8(22, "Pad 8", "Pads"), Pad9(23, "Pad 9", "Pads"),
    Pad10(24, "Pad 10", "Pads"), Pad11(25, "Pad 11", "Pads"), Pad12(26, "Pad 12", "Pads"),
    Pad13(27, "Pad 13", "Pads"), Pad14(28, "Pad 14", "Pads"), Pad15(29, "Pad 15", "Pads"),
    Pad16(30, "Pad 16", "Pads"),
    // Setlist: trocar a musica.
    SongPrevious(31, "Musica anterior", "Setlist"),
    SongNext(32, "Proxima musica", "Setlist"),
    /**
     * DelayLevel is a fader outside the 0-5 block, so continuous checks id 33 on its own.
     */
    DelayLevel(33, "Nivel do delay", "Faders"),
    DelayTap(34, "TAP do delay (tempo)", "Botoes"),
    MetronomeToggle(35, "Liga / desliga metronomo", "Botoes"),
    // Disparo dos 8 pads de audio.
    Cue1(36, "Pad de audio 1", "Pads de audio"), Cue2(37, "Pad de audio 2", "Pads de audio"),
    Cue3(38, "Pad de audio 3", "Pads de audio"), Cue4(39, "Pad de audio 4", "Pads de audio"),
    Cue5(40, "Pad de audio 5", "Pads de audio"), Cue6(41, "Pad de audio 6", "Pads de audio"),
    Cue7(42, "Pad de audio 7", "Pads de audio"), Cue8(43, "Pad de audio 8", "Pads de audio"),
    CueStopAll(44, "Parar todos os audios", "Pads de audio"),
    TrackToggle(45, "Play / stop do playback", "Setlist"),
    RecordToggle(46, "Gravar / parar gravacao", "Botoes");

    /** Alvos continuos (faders): volumes, reverb e delay. */
    val continuous: Boolean get() = nativeId <= 5 || nativeId == 33

    companion object {
        /**
         * Typed by hand to equal the 47 entries (ids 0-46). Adding a target means updating it.
         */
        const val COUNT = 47

        /**
         * Linear scan. An unknown id such as 47 or -1 returns null.
         */
        fun fromId(id: Int): MidiTarget? = entries.firstOrNull { it.nativeId == id }
    }
}
