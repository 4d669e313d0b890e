/*
 * Two X_2 extensions: one passes an error's b() and a() to y; the other calls E(retain), then
 * D(result) if a result is given, else C().
 */
package com.capacitorjs.plugins.filesystem

import com.getcapacitor.K_2
import com.getcapacitor.X_2

fun X_2.a(error: b_2.a_2) {
    y(error.b(), error.a())
}

fun X_2.b(result: K_2? = null, retain: Boolean = false) {
    E(retain)

    if (result != null) {
        D(result)
    } else {
        C()
    }
}
