/*
 * Enumerates six kinds of log-out flow; the constants carry no data or behaviour.
 */
package com.dorderio.app.utilities;

public enum LogOutFlow { LOGIN_FAILURE, LOGIN_CANCEL, ACTIVE, SILENT, BAN, NO_CONSENT; }
