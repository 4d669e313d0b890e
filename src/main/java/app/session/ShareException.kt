/*
 * Signals a share-intent failure; its message property returns the detail text passed in.
 */
package app.session

class ShareException(override val message: String) : Exception("ShareException: $message")
