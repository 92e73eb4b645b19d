@file:JvmName("LogTextKt")

package com.dorderio.app.utilities

/*
 * Text that leaves the app for logs and reports. Requests and answers carry the user's
 * credentials (the password sent at sign-in, the session's token and hash, the tokens of Google,
 * Facebook and the push services); their values are masked before such text is kept anywhere.
 */

/** The names under which requests, answers and cookies carry credentials. */
private const val SECRET_NAMES = "password|user_token|user_hash|auth_token|access_token|id_token|refresh_token|push_token|token|hash|secret"

/** A credential as a JSON member: `"user_token": "…"`. */
private val secretJsonMember = Regex("(\"(?:$SECRET_NAMES)\"\\s*:\\s*)\"(?:[^\"\\\\]|\\\\.)*\"", RegexOption.IGNORE_CASE)

/** A credential as a cookie or form value: `user_token=…`. */
private val secretParameter = Regex("(?<![A-Za-z0-9_])((?:$SECRET_NAMES)=)[^;&\\s\"]*", RegexOption.IGNORE_CASE)

/** Credentials in an Authorization header: `Basic …`, `Bearer …`. */
private val authorizationValue = Regex("\\b(Basic|Bearer) [A-Za-z0-9+/=._~-]+")

/** What stands for a masked value. */
private const val MASK = "***"

/** The longest text that a report takes of one piece of information; see [toReportText]. */
private const val REPORT_TEXT_MAX_LENGTH = 10_000

/**
 * [text] with the values of the credentials it holds masked ("password":"***", user_hash=***,
 * Basic ***), and nothing else changed: as requests and answers may be written into logs.
 */
fun sanitizeForLog(text: String): String = text
    .replace(secretJsonMember) { "${it.groupValues[1]}\"$MASK\"" }
    .replace(secretParameter) { "${it.groupValues[1]}$MASK" }
    .replace(authorizationValue) { "${it.groupValues[1]} $MASK" }

/**
 * This text (a stack trace, a log) as a report to support takes it: with the credentials masked
 * (see [sanitizeForLog]) and cut after 10,000 characters, the cut marked with "…".
 */
fun String.toReportText(): String = sanitizeForLog(this).let {
    if (it.length > REPORT_TEXT_MAX_LENGTH) it.take(REPORT_TEXT_MAX_LENGTH) + "…" else it
}
