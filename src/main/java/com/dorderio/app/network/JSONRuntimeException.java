/*
 * Declares an unchecked exception type with no message or fields of its own.
 */
package com.dorderio.app.network;

public final class JSONRuntimeException extends RuntimeException {
}
