/*
 * Adds a composable extension that links navigation tracking to the current lifecycle. While it
 * stays in composition, a MeasureNavigationObserver watches the lifecycle. Leaving composition
 * removes the controller listener and detaches the observer. It returns the same controller so
 * calls can be chained.
 */
@file:JvmName("ComposeNavigationInstrumentationKt")

package com.newrelic.agent.android.instrumentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.navigation.NavHostController

@Composable
fun NavHostController.withNewRelicNavigationListener(): NavHostController {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // A change of either the lifecycle or the controller disposes the old observer and attaches a
    // new one.
    DisposableEffect(
        key1 = lifecycle,
        key2 = this,
    ) {
        val eventObserver = MeasureNavigationObserver(navController = this@withNewRelicNavigationListener)
        lifecycle.addObserver(observer = eventObserver)

        object : DisposableEffectResult {
            override fun dispose() {
                eventObserver.dispose()
                lifecycle.removeObserver(eventObserver)
            }
        }
    }

    return this
}
