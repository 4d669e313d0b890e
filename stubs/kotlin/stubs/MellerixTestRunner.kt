// Part of the Robolectric host (stubs/): the test runner that installs the AndroidKeyStore
// stand-in before Robolectric creates the Application.
package stubs

import org.junit.runners.model.InitializationError
import org.robolectric.RobolectricTestRunner

class MellerixTestRunner @Throws(InitializationError::class) constructor(testClass: Class<*>) :
    RobolectricTestRunner(testClass) {
    init {
        FakeAndroidKeyStore.install()
    }
}
