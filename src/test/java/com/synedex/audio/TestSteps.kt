package com.synedex.audio

import android.media.AudioDeviceInfo
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

/**
 * An output device for ShadowAudioManager. Robolectric's builder leaves the port without a role,
 * channel masks or id; a real output port has them.
 */
fun outputDevice(type: Int, id: Int, channelMask: Int): AudioDeviceInfo =
    AudioDeviceInfoBuilder.newBuilder().setType(type).build().also { info ->
        val port = ReflectionHelpers.getField<Any>(info, "mPort")
        ReflectionHelpers.setField(port, "mRole", 2)   // AudioPort.ROLE_SINK
        ReflectionHelpers.setField(port, "mName", "Saida $id")
        ReflectionHelpers.setField(port, "mChannelMasks", intArrayOf(channelMask))
        ReflectionHelpers.setField(port, "mChannelIndexMasks", IntArray(0))
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
    }
