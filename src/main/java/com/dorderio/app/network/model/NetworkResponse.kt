package com.dorderio.app.network.model

/**
 * The outcome of a repository call: [Success] with the value read from the server, or [Fail] with
 * what went wrong. A failure that has an HTTP status (or the status the client makes up when the
 * server could not be reached) is an [Error], which carries that status and the body.
 */
sealed class NetworkResponse<out T, out E> {

    /** The call succeeded; [value] is what the server sent, read into the caller's type. */
    class Success<out T>(val value: T) : NetworkResponse<T, Nothing>() {
        /** The value; see [value]. */
        val data: T get() = value

        override fun toString() = "Success($value)"
    }

    /** The call failed; [error] says why. */
    open class Fail<out T, out E>(val error: E) : NetworkResponse<T, E>() {
        override fun toString() = "Fail($error)"
    }

    /** The call failed with the HTTP [status]; [body] is the server's answer (its message or text). */
    class Error<out E>(val status: Int, val body: E) : Fail<Nothing, E>(body) {
        override fun toString() = "Error($status, $body)"
    }

    /** True for a [Success]. */
    val isSuccess: Boolean get() = this is Success

    /** True for a [Success]; see [isSuccess]. */
    val isValid: Boolean get() = isSuccess

    /** The value of a [Success], else null. */
    val valueOrNull: T? get() = (this as? Success<T>)?.value
}
