package com.synedex

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Method

/**
 * Robolectric's runner, ending each test's app when the test ends: the coroutines on its
 * appScope (engine, diary and stage polls) would otherwise run on into the next tests.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        super.afterTest(method, bootstrappedMethod)
        // The test's classes live in the sandbox's class loader: reach them through it.
        val loader = bootstrappedMethod.declaringClass.classLoader
        val app = loader.loadClass("org.robolectric.RuntimeEnvironment").getMethod("getApplication").invoke(null)
        val scope = app.javaClass.getMethod("getAppScope").invoke(app)
        loader.loadClass("kotlinx.coroutines.CoroutineScopeKt").getMethod("cancel",
            loader.loadClass("kotlinx.coroutines.CoroutineScope"),
            loader.loadClass("java.util.concurrent.CancellationException")).invoke(null, scope, null)
    }
}
