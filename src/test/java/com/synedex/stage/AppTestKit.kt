package com.synedex.stage

import android.net.Uri
import com.synedex.OxeApplication
import com.synedex.TestFiles
import com.synedex.waitFor
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** Shared steps of the sounds, stage and setlist tests (not a test). */
object AppTestKit {
    /** The app as the manifest builds it, with the engine stand-in, once its stage is ready. */
    fun app(): OxeApplication =
        (RuntimeEnvironment.getApplication() as OxeApplication).also { app -> waitFor("the stage") { app.stage.ready.value } }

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
