package com.mellerix.mellerixApp

import app.analytics.AnalyticsManager
import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import config.ConfigLoader
import helpers.AppLifecycleObserver
import app.helpers.Logger
import app.helpers.StartupCrashGuard
import app.helpers.TestEnvironment
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import share.model.AppConfig
import share.model.Credentials
import app.network.ApiClient
import app.session.SecretsLoader

class MellerixApplication : Application() {
    private val tag = "MellerixApplication"
    lateinit var configuration: AppConfig
        private set

    override fun onCreate() {
        super.onCreate()
        // Install the startup crash guard; skipped under a JUnit runner.
        if (!TestEnvironment.isJUnit) {
            StartupCrashGuard.start(this)
        }

        // Register the process-wide background/foreground lifecycle observer.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver.getInstance().lifecycleObserver())

        // The configuration must load before ApiClient sends a request, which reads baseUrl from it.
        configuration = ConfigLoader.loadConfig(this)

        // This runs before the JUnit return, so tests still get an initialised ApiClient.
        ApiClient.init(applicationContext, appVersion = "3.18.93", userAgent = getString(common.R.string.user_agent))

        if (TestEnvironment.isJUnit) return

        // Load secrets, then configure analytics and logging with them.
        runBlocking {
            launch {
                lateinit var secrets: Credentials
                try {
                    secrets = SecretsLoader.getSecrets(this@MellerixApplication)
                } catch (t: Throwable) {
                    Logger.error(tag, "Errored when loading secrets.", t)
                    if (t.message == SecretsLoader.SecretsError.fileNotFoundError(null).message) {
                    }
                    // Without secrets, analytics and logging stay unconfigured; analytics queues its calls.
                    return@launch
                }

                AnalyticsManager.instance.initialise(this@MellerixApplication, secrets)
                Logger.setup(secrets, this@MellerixApplication)
            }
        }
    }
}
