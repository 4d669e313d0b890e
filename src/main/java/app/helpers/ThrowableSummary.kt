/*
 * Turns a throwable into one line: its simple class name, then its message with whitespace
 * collapsed and cut to 200 characters.
 */
package app.helpers

object ThrowableSummary {
	private const val maxMessageLength = 200

	fun summarize(throwable: Throwable): String {
		// An anonymous class has a blank simple name, so it falls back to "Throwable".
		val name = throwable::class.java.simpleName?.takeIf { it.isNotBlank() } ?: "Throwable"
		val message = throwable.message
			?.replace(Regex("\\s+"), " ")
			?.trim()
			?.take(maxMessageLength)

		return if (message.isNullOrEmpty()) name else "$name: $message"
	}
}
