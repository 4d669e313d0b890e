package app.viewmodel

// Values passed to [ViewModelProvider.Factory.create] or to a [ViewModelInitializer] through
// a ViewModelProvider.
// [MutableCreationExtras] is available to create an instance of [CreationExtras] with
// user provided initial data
abstract class CreationExtras {
  interface Key
  internal val extras: MutableMap<Key, Any?> = mutableMapOf()

  // Returns the element associated with the given key, or null if the key is not present.
  abstract operator fun get(key: Key): Any?

  object Empty : CreationExtras() {
    // Empty never fills its map and always answers null.
    override fun get(key: Key) = null
  }

  companion object

  /**
   * Equality and hash depend only on the stored map, so any two instances holding the same pairs
   * compare equal whatever their subclass.
   */
  override fun equals(other: Any?): Boolean =
    when (other) {
      !is CreationExtras -> false
      else -> extras == other.extras
    }

  override fun hashCode(): Int = extras.hashCode()

  override fun toString(): String = "CreationExtras(extras=$extras)"
}
