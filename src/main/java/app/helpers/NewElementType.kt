/*
 * Lists the three kinds of element that can be created, serializable with kotlinx.serialization.
 */
package app.helpers

import kotlinx.serialization.Serializable

@Serializable
enum class NewElementType {
    NOTE,

    TODO,

    IMAGE,
}
