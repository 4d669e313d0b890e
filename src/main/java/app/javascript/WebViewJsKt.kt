/*
 * Builds JavaScript source strings and runs them in a WebView through evaluateJavascript, passing
 * the string result to an optional Kotlin callback. callFunction packs a name, the joined
 * arguments and a callback into a Triple, which callJavascript runs. The setters read the same
 * Triple shape as name, value and callback. withJsObject pairs a view with a JsObject so that
 * setPropertyOnObject can prefix that object's name.
 */
package app.javascript

import android.webkit.ValueCallback
import android.webkit.WebView

public fun WebView.callJavascript(function: Triple<String, String, ((String) -> Unit)?>) {
    // For example, "f".callFunction(arrayOf(1, 2)) runs f(1, 2);
    var codeString = "${function.first}(${function.second});"
    evaluateJavascript(codeString, function.third?.let { fn ->
        ValueCallback { reply -> fn(reply) }
    })
}

/**
 * Produces objectName, a dot, then jsCode; for example, objectName doc with x = 1; gives doc.x =
 * 1;
 */
public fun WebView.evaluateOnObject(jsCode: String, jsObject: JsObject = JsWindow, callback: ((String) -> Unit)?) {
    var codeString = "${jsObject.objectName}.${jsCode}"
    evaluateJavascript(codeString, callback?.let { fn ->
        ValueCallback { reply -> fn(reply) }
    })
}

public fun String.callFunction(arguments: Array<Any>, callback: ((String) -> Unit)? = null): Triple<String, String, ((String) -> Unit)?> {
    // Each argument is inserted through toString, so a Kotlin String hi appears unquoted; string
    // arguments must carry their own JS quotes.
    return Triple(this, arguments.joinToString(", ") { "$it" }, callback)
}

public fun WebView.setProperty(property: Triple<String, String, ((String) -> Unit)?>) {
    evaluateOnObject(
        jsCode = "${property.first} = ${property.second};",
        callback = property.third
    )
}

public fun Pair<WebView, JsObject>.setPropertyOnObject(property: Triple<String, String, ((String) -> Unit)?>) {
    first.evaluateOnObject(
        jsCode = "${property.first} = ${property.second};",
        jsObject = second,
        callback = property.third
    )
}

/**
 * Unlike setProperty, this adds no object prefix, so property.first must be a complete JS target.
 */
public fun WebView.setPropertyWithCallback(property: Triple<String, String, ((String) -> Unit)?>) {
    evaluateJavascript("${property.first} = ${property.second};", property.third?.let { fn ->
        ValueCallback { reply -> fn(reply) }
    })
}

public fun colorToHex(color: Int, withAlpha: Boolean = true): String {
    // For example, 0x80FF0000 gives alpha 128 and red 255, producing #FF000080, with alpha placed
    // last.
    val alpha = (color shr 24) and 0xFF
    val red = (color shr 16) and 0xFF
    val green = (color shr 8) and 0xFF
    val blue = color and 0xFF

    return if (withAlpha) {
        String.format("#%02X%02X%02X%02X", red, green, blue, alpha)
    } else {
        String.format("#%02X%02X%02X", red, green, blue)
    }
}

public fun colorToRgba(color: Int): String {
    val alpha = (color shr 24) and 0xFF
    val red = (color shr 16) and 0xFF
    val green = (color shr 8) and 0xFF
    val blue = color and 0xFF

    // Alpha is scaled to 0..1, so 128 becomes about 0.502.
    return "rgba($red, $green, $blue, ${alpha / 255f})"
}

public fun String.quoteIdentifier(): String {
    // Wraps the text in backticks; for example, name becomes `name`.
    return "`${this}`"
}

// Binds the view to a JS object so properties can be set on that object
public fun WebView.withJsObject(jsObject: JsObject): Pair<WebView, JsObject> {
    return this to jsObject
}
