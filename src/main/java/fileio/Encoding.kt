package fileio

import O9.d_2
import O9.s_2
import java.nio.charset.Charset

sealed class Encoding {
    companion object{
        fun forName2(charset: String?): Encoding {
            // A null name, or one for which s_2.n0 holds, selects Base64 rather than a charset.
            if (charset == null || s_2.n0(charset)) {
                return Encoding.getBase64()
            }

            return try {
                Encoding.WithCharset(Charset.forName(charset))
            } catch (exception: Exception) {
                Encoding.getDefaultEncoding()
            }
        }

        private val BASE64 = Encoding.Base64
        fun getBase64(): Encoding.Base64 {
            return BASE64
        }

        private val defaultCharset: Encoding.WithCharset = Encoding.WithCharset(d_2.b)
        fun getDefaultEncoding(): Encoding.WithCharset {
            return defaultCharset
        }
    }

    data class WithCharset(
        val charset: Charset
    ) : Encoding()

    data object Base64: Encoding()
}
