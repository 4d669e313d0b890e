/*
 * Builds a thread that runs block and applies each option only when it is set; priority applies
 * only above zero, so the default -1 keeps the inherited value. All options are set before start,
 * because daemon status cannot change once the thread has started.
 */
package thread

object ThreadUtils {
    inline fun startThread(
        start: Boolean = true,
        daemon: Boolean = false,
        loader: ClassLoader? = null,
        name: String? = null,
        priority: Int = -1,
        crossinline block: () -> Unit,
    ): Thread {
        val thread =
            object : Thread() {
                override fun run() {
                    block()
                }
            }

        if (daemon) thread.isDaemon = true
        if (priority > 0) thread.priority = priority
        if (name != null) thread.name = name
        if (loader != null) thread.contextClassLoader = loader
        if (start) thread.start()

        return thread
    }
}
