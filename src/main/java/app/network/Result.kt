/*
 * Holds either a success value or a thrown exception in one serializable type. getOrNull and
 * exceptionOrNull read whichever side is present.
 */
package app.network

import java.io.Serializable

// Serializable Result type
sealed class Result(private val value: Any?) : Serializable {
    class Success(value: Any?) : Result(value)
    class Failure(val exception: Throwable) : Result(null) {
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception

        override fun hashCode(): Int = exception.hashCode()

        override fun toString(): String = "Failure($exception)"
    }

    fun getOrNull(): Any? = when (this) {
        is Success -> requireValue()
        is Failure -> null
    }

    fun exceptionOrNull(): Throwable? = when (this) {
        is Success -> null
        is Failure -> exception
    }

    /**
     * Throws NullPointerException when the stored value is null, which covers every Failure and
     * any Success built with null, so getOrNull throws for Success(null).
     */
    fun requireValue(): Any = value!!

    override fun toString(): String = when (this) {
        is Success -> "Success(${requireValue()})"
        is Failure -> "Failure($exception)"
    }
}
