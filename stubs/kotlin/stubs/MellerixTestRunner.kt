// Part of the Robolectric host (stubs/): the test runner that installs the AndroidKeyStore
// stand-in before Robolectric creates the Application, and shows the app a device's start: the
// app skips its crash guard, secrets and analytics when java.class.path names JUnit
// (TestEnvironment), and a device has a default uncaught-exception handler.
package stubs

import org.junit.runners.model.InitializationError
import org.robolectric.RobolectricTestRunner

class MellerixTestRunner @Throws(InitializationError::class) constructor(testClass: Class<*>) :
    RobolectricTestRunner(testClass) {
    init {
        FakeAndroidKeyStore.install()
        System.setProperty("java.class.path", System.getProperty("java.class.path")
            .split(java.io.File.pathSeparator).filterNot { it.contains("junit") }.joinToString(java.io.File.pathSeparator))
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { thread, error -> System.err.println("Uncaught in $thread: $error") }
        }
    }
}
