package app.analytics

/** Event whose name is the `$identify` marker. */
internal open class IdentifyEvent : EventNameHolder() {
    /**
     * Escaped so `$identify` stays literal text, not a string template.
     */
    override var eventName: String = "\$identify"
}
