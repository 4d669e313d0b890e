/*
 * Base class for named JavaScript objects; objectName prefixes the code run on them.
 */
package app.javascript

public abstract class JsObject(val objectName: String) {
}
