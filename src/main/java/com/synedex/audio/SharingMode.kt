/*
 * Two stream sharing modes; StreamInfo defaults to SHARED.
 */
package com.synedex.audio

enum class SharingMode {
    SHARED,
    EXCLUSIVE;

}
