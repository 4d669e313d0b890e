/*
 * Decodes a Base64 string to bytes, reads them as UTF-8 text and parses that text as an SVG
 * document, surfacing parse failures as SVGParseException.
 */
package app.helpers

import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException
import java.util.Base64

abstract class Base64Json {
    companion object {
        @Throws(SVGParseException::class)
        fun decodeBase64Json(string: String): SVG {
            // Invalid Base64 throws IllegalArgumentException, not SVGParseException.
            val data = Base64.getDecoder().decode(string)
            val parsed = data.toString(charset("UTF-8"))
            return SVG.getFromString(parsed)
        }
    }
}
