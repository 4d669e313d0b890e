package fileio

import java.nio.charset.Charset

sealed class Encoding {
    companion object{
        fun forName(charset: String?): Encoding {
            // A null name, or a blank one, selects Base64 rather than a charset.
            if (charset == null || charset.isBlank()) {
                return Encoding.getBase64()
            }

            return try {
                Encoding.WithCharset(Charset.forName(charset))
            } catch (exception: Exception) {
                Encoding.getDefaultEncoding()
            }
        }

        // Lazy: read at class initialisation, Base64 could still be null when Base64 is loaded first.
        private val BASE64 by lazy { Encoding.Base64 }
        fun getBase64(): Encoding.Base64 {
            return BASE64
        }

        private val defaultCharset: Encoding.WithCharset = Encoding.WithCharset(Charsets.UTF_8)
        fun getDefaultEncoding(): Encoding.WithCharset {
            return defaultCharset
        }
    }

    data class WithCharset(
        val charset: Charset
    ) : Encoding()

    data object Base64: Encoding()
}
