package app.helpers

/**
 * Detects if code is running within a unit test.
 */
abstract class TestEnvironment {

    companion object {
        /**
         * Computed once at class load: true when any classpath text contains "junit".
         */
        var isJUnit: Boolean = System.getProperty("java.class.path")?.contains("junit") == true
            private set
    }
}
