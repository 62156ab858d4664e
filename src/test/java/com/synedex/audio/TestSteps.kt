package com.synedex.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.os.Looper
import com.synedex.OxeApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Polls [check] for up to 10 s, running the main looper's work in between. */
fun waitFor(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!check()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The app's next start on the same files, as OxeApplicationTest makes it. */
fun restart(app: OxeApplication): OxeApplication = OxeApplication().also {
    ReflectionHelpers.callInstanceMethod<Any>(it, "attachBaseContext",
        ClassParameter.from(Context::class.java, app.baseContext))
    it.onCreate()
}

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
