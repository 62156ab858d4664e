package com.synedex

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Idles the main looper until [check] holds, for up to 20 s; IO work runs on real threads. */
fun waitFor(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!check()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The next start of the process on the same files (stage.db, prefs), once its stage is ready. */
fun restart(app: OxeApplication): OxeApplication = OxeApplication().also { next ->
    ReflectionHelpers.callInstanceMethod<Any>(next, "attachBaseContext",
        ClassParameter.from(Context::class.java, app.baseContext))
    next.onCreate()
    waitFor("the stage after a restart") { next.stage.ready.value }
}

/**
 * viewModel() builds AndroidViewModels through a factory that keeps the first test's
 * application in a static: a screen test forgets it before it starts.
 */
fun forgetTheFirstApplication() =
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
