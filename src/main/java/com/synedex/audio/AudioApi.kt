package com.synedex.audio

/**
 * Audio API of the open stream, decoded by ordinal; UNSPECIFIED is the default in StreamInfo.
 */
enum class AudioApi {
    UNSPECIFIED,
    OPENSL_ES,
    AAUDIO;

}
