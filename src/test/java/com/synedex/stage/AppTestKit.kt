package com.synedex.stage

import android.content.Context
import android.net.Uri
import android.os.Looper
import com.synedex.OxeApplication
import com.synedex.TestFiles
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Shared steps of the sounds, stage and setlist tests (not a test). */
object AppTestKit {
    /** The app as the manifest builds it, with the engine stand-in, once its stage is ready. */
    fun app(): OxeApplication =
        (RuntimeEnvironment.getApplication() as OxeApplication).also { app -> waitFor("the stage") { app.stage.ready.value } }

    /** Idles the main looper until [check] holds; IO work runs on real threads. */
    fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The next start of the process on the same files (stage.db, prefs). */
    fun restart(app: OxeApplication): OxeApplication = OxeApplication().also { next ->
        ReflectionHelpers.callInstanceMethod<Any>(next, "attachBaseContext",
            ClassParameter.from(Context::class.java, app.baseContext))
        next.onCreate()
        waitFor("the stage after a restart") { next.stage.ready.value }
    }

    /** Imports a generated SoundFont under [name]; returns its library key. */
    fun soundFont(app: OxeApplication, name: String, vararg presets: String): String = runBlocking {
        app.soundFonts.import(Uri.fromFile(TestFiles.write(app.cacheDir, "in-$name", TestFiles.sf2(*presets))), name)
    }.getOrThrow().name

    /** Taps empty pad [index] and waits until it holds a sound. */
    fun createPad(app: OxeApplication, index: Int): PadScene {
        app.stage.createPad(index)
        waitFor("pad $index") { app.stage.bank.value?.pads?.get(index)?.isEmpty == false }
        return app.stage.bank.value!!.pads[index]
    }
}
