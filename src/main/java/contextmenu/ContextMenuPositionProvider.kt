/*
 * Places a popup by adding the offset from positionProvider, read afresh on each call, to the
 * anchor bounds and packing the horizontal and vertical results into one Long; the optional
 * onPositioned callback then gets that offset and a value built from the position and content
 * size.
 */
package contextmenu

import n1.o_2
import n1.q_2
import n1.r_2

internal class ContextMenuPositionProvider(
    private val positionProvider: () -> o_2,
    private val onPositioned: ((o_2, q_2) -> Unit)? = null,
) : androidx.compose.ui.window.u_2 {
    @Suppress("unused")
    constructor(offset: o_2, onPositioned: ((o_2, q_2) -> Unit)? = null) : this(
        positionProvider = { offset },
        onPositioned = onPositioned,
    )

    override fun a(
        anchorBounds: q_2,
        windowSize: Long,
        layoutDirection: n1.u_2,
        popupContentSize: Long,
    ): Long {
        // The vertical result is masked to 32 bits so a negative value, such as -1, does not
        // sign-extend and fill the horizontal half with ones.
        val contentOffset = positionProvider()
        // Packs x into the high and y into the low 32 bits
        val position =
            o_2.f(
                horizontalPosition(
                    anchorBounds.g() + o_2.k(contentOffset),
                    (popupContentSize shr 32).toInt(),
                    (windowSize shr 32).toInt(),
                    layoutDirection == n1.u_2.Ltr,
                ).toLong() shl 32 or
                    (
                        0xffffffffL and
                            verticalPosition(
                                anchorBounds.j() + o_2.l(contentOffset),
                                (popupContentSize and 0xffffffffL).toInt(),
                                (windowSize and 0xffffffffL).toInt(),
                            ).toLong()
                    ),
            )
        onPositioned?.invoke(contentOffset, r_2.a(position, popupContentSize))
        return position
    }
}
