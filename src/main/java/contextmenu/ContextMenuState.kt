package contextmenu

import d0.H0_2
import d0.f2_2
import z.e_2

class ContextMenuState(status: ContextMenuStatus = ContextMenuStatus.Closed) {
    private val stateHolder: H0_2<ContextMenuStatus> = f2_2.i(status)

    /**
     * The current state of the [ContextMenuState]: either [ContextMenuStatus.Open] or
     * [ContextMenuStatus.Closed].
     */
    var state: ContextMenuStatus
        get() = stateHolder.getValue()
        set(value) {
            stateHolder.setValue(value)
        }

    /**
     * Wrapper class for the status for [ContextMenuState].
     */
    sealed class ContextMenuStatus {
        /**
         * Closed is a single object, so every Closed status is equal to every other.
         */
        object Closed : ContextMenuStatus() {
            override fun toString(): String = "Closed"
        }

        class Open(val offset: Long) : ContextMenuStatus() {
            /**
             * The mask clears the sign bit of each 32-bit half, so NaN of either sign matches in
             * both coordinates.
             */
            init {
                // Both coordinates NaN marks an unspecified offset
                if ((offset and 0x7fffffff7fffffffL) == 9205357640488583168L) {
                    e_2.c("ContextMenuState.Status should never be open with an unspecified offset. Use ContextMenuState.Status.Closed instead.")
                }
            }

            /** Whether this instance is equivalent to another [Open] instance. */
            override fun equals(other: Any?): Boolean = other === this || other is Open && y0.e_2.j(this.offset, other.offset)

            /** Returns a hash code for this instance. */
            override fun hashCode(): Int = y0.e_2.o(offset)

            /** Returns a string representation of this instance. */
            override fun toString(): String = "Open(offset=${y0.e_2.s(offset)})"
        }
    }

    /**
     * equals and hashCode follow the mutable state, so an instance's hash changes after every
     * state assignment.
     */
    override fun equals(other: Any?): Boolean = other === this || other is ContextMenuState && other.state == state

    override fun hashCode(): Int = state.hashCode()

    override fun toString(): String = "ContextMenuState(status=$state)"
}
