/*
 * Picks one of two values; both are evaluated before the call, unlike in an if expression.
 */
package app.utils

fun <T> choose(condition: Boolean, whenTrue: T, whenFalse: T): T = if (condition) whenTrue else whenFalse
