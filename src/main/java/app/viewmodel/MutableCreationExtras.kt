/*
 * Gives CreationExtras a writable map: the constructors copy entries from a map or from another
 * extras instance, and set adds or replaces a key's value.
 */
package app.viewmodel

class MutableCreationExtras : CreationExtras {

    constructor(initialExtras: Map<Key, Any?>) : super() {
        extras.putAll(initialExtras)
    }

    constructor(initialExtras: CreationExtras = CreationExtras.Empty) : this(initialExtras.extras)

    public override operator fun get(key: Key): Any? = extras[key]

    public fun <T> set(key: Key, t: T?) {
        extras[key] = t
    }
}
