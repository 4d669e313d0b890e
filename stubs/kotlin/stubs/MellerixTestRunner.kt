// Part of the Robolectric host (stubs/): the test runner that installs the AndroidKeyStore
// stand-in before Robolectric creates the Application, and shows the app a device's start: the
// manifest's content providers (androidx.startup's, Firebase's...) are created before
// Application.onCreate, in what starts as a new process each test (the library state that the
// last start left is dropped), whose name is the package's, and the system's widget service lists
// the app's widget providers; the app skips its crash guard, secrets and analytics when
// java.class.path names JUnit (TestEnvironment), and a device has a default uncaught-exception
// handler.
package stubs

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.PackageManager
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.junit.runners.model.InitializationError
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

class MellerixTestRunner @Throws(InitializationError::class) constructor(testClass: Class<*>) :
    RobolectricTestRunner(testClass) {
    init {
        FakeAndroidKeyStore.install()
        // Changes the property for the whole JVM: any other code reading java.class.path also sees
        // the list without its junit entries.
        System.setProperty("java.class.path", System.getProperty("java.class.path")
            .split(java.io.File.pathSeparator).filterNot { it.contains("junit") }.joinToString(java.io.File.pathSeparator))
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // Only prints thread and error, without a stack trace, and goes on; a device's default
            // handler ends the app's process.
            Thread.setDefaultUncaughtExceptionHandler { thread, error -> System.err.println("Uncaught in $thread: $error") }
        }
    }

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // Each test is a new process on a device; Robolectric's sandbox keeps statics between tests, so
        // what the last test's start left is dropped: androidx.startup's record of the initializers it
        // ran, the WorkManager they made, and the app's process state (its activity's bridge, whether
        // its workspace launched).
        listOf(
            Triple("androidx.startup.AppInitializer", "sInstance", null),
            Triple("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null),
            Triple("androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null),
            Triple("app.helpers.PluginContainer", "bridgeRef", null),
            Triple("app.session.LaunchActionHelper", "isLaunched", false),
            Triple("app.session.LaunchActionHelper", "pendingAction", null),
        ).forEach { (type, field, value) ->
            sandbox.robolectricClassLoader.loadClass(type).getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        }
        // Robolectric leaves the manifest's providers out unless asked (AndroidTestEnvironment).
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
        sandbox.robolectricClassLoader.loadClass(InstalledApp::class.java.name).getField("INSTANCE").get(null)
            .let { it.javaClass.getMethod("complete").invoke(it) }
    }
}

/** What a device knows of an installed app and Robolectric's host does not; runs in the sandbox. */
object InstalledApp {
    fun complete() {
        val application = RuntimeEnvironment.getApplication()
        // A device names the app's process after its package (WorkManager schedules work only there).
        application.applicationInfo.processName = application.packageName
        // The system's widget service lists the app's widget providers (receivers with widget meta-data).
        application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_RECEIVERS or PackageManager.GET_META_DATA)
            .receivers.orEmpty().filter { it.metaData?.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER) == true }
            .forEach { receiver ->
                shadowOf(AppWidgetManager.getInstance(application)).addInstalledProvider(AppWidgetProviderInfo().apply {
                    // Only provider and providerInfo are set; a device fills the info from the
                    // widget meta-data XML too, so sizes and initial layout stay at defaults here.
                    provider = ComponentName(application, receiver.name)
                    providerInfo = receiver
                })
            }
    }
}
