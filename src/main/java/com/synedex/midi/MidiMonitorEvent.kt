package com.synedex.midi

/**
 * Um evento MIDI recente, decodificado do buffer de monitor do nativo, que guarda longs
 * primitivos; esta classe so materializa os itens quando alguem os le.
 */
data class MidiMonitorEvent(
    val type: MidiMessageType,
    val channel: Int,
    val data1: Int,
    val value: Long,
    val sourceId: Int,
    /** Instante, em nanossegundos, em que o evento foi ouvido. */
    val timestampNanos: Long,
) {
    /** Linha legivel para o monitor. */
    fun describe(): String {
        // Channel is stored 0-based and shown 1-based, so channel 0 prints as "Ch 1".
        val ch = "Ch ${channel + 1}"
        return when (type) {
            MidiMessageType.NOTE_ON ->
                "$ch  Note On   ${MidiNotes.name(data1)} ($data1)  vel ${value shr 9}"
            MidiMessageType.NOTE_OFF ->
                "$ch  Note Off  ${MidiNotes.name(data1)} ($data1)"
            MidiMessageType.CONTROL_CHANGE ->
                "$ch  CC $data1 ${MidiNotes.controllerName(data1)}  = ${value shr 25}"
            MidiMessageType.PITCH_BEND ->
                "$ch  Pitch Bend  ${(value shr 18) - 8192}"
            MidiMessageType.CHANNEL_PRESSURE ->
                "$ch  Aftertouch  ${value shr 25}"
            MidiMessageType.POLY_PRESSURE ->
                "$ch  Poly AT  ${MidiNotes.name(data1)}  ${value shr 25}"
            MidiMessageType.PROGRAM_CHANGE ->
                "$ch  Program Change  ${data1 + 1}"
            MidiMessageType.SYSTEM_RESET -> "System Reset"
        }
    }

    companion object {
        /** Longs ocupados por evento no buffer do nativo (palavra compactada, valor, timestamp). */
        const val STRIDE = 3

        /** Decodifica o evento [index] do buffer bruto. */
        fun decode(packed: LongArray, index: Int): MidiMonitorEvent {
            // Each event spans STRIDE longs, so event 2 starts at index 6.
            val o = index * STRIDE
            val word = packed[o]
            val entries = MidiMessageType.entries
            // Valor cru do native; fora da faixa conhecida cai como Note Off sem derrubar a UI.
            val typeCode = ((word shr 16) and 0xFF).toInt()
            return MidiMonitorEvent(
                type = if (typeCode in entries.indices) entries[typeCode] else MidiMessageType.NOTE_OFF,
                channel = ((word shr 8) and 0xFF).toInt(),
                data1 = (word and 0xFF).toInt(),
                value = packed[o + 1],
                sourceId = ((word shr 24) and 0xFFFF).toInt(),
                timestampNanos = packed[o + 2],
            )
        }
    }
}
