package app.helpers

import W5.g_2
import W5.j_2
import java.util.Base64

abstract class Base64Json {
    companion object {
        @Throws(j_2::class)
        fun decodeBase64Json(string: String): g_2 {
            // Invalid Base64 throws IllegalArgumentException, not j_2.
            val data = Base64.getDecoder().decode(string)
            val parsed = data.toString(charset("UTF-8"))
            return g_2.h(parsed)
        }
    }
}
