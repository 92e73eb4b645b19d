@file:JvmName("LoggingKt")

package logging

import android.content.ClipboardManager
import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.StringRes
import com.google.android.material.textfield.TextInputLayout
import helpers.copyToClipboard
import helpers.updatePriceSummary
import java.io.File
import java.util.Locale
import java.util.regex.Pattern
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * The app's logging: every message goes to [android.util.Log] under [TAG]. Throwables logged at
 * [Log.ERROR] or above are also recorded as non-fatal reports, and messages are added as
 * breadcrumbs, through Firebase Crashlytics when the default Firebase app has been initialised
 * (a build with Google services configuration); without it they are only logged.
 *
 * Priorities are those of [android.util.Log]: 2 verbose, 3 debug, 4 info, 5 warn, 6 error.
 */
const val TAG = "Dorderio"

/**
 * Crashlytics, or null while the default Firebase app is not initialised (no Google services
 * configuration), in which case nothing is reported beyond the log.
 */
private val crashlytics: FirebaseCrashlytics?
    get() = try {
        FirebaseApp.getInstance()
        FirebaseCrashlytics.getInstance()
    } catch (e: IllegalStateException) {
        null
    } catch (e: NoClassDefFoundError) {
        null
    }

private fun write(priority: Int, message: String) {
    Log.println(priority.coerceIn(Log.VERBOSE, Log.ASSERT), TAG, message)
    crashlytics?.log(message)
}

private fun write(priority: Int, t: Throwable, message: String? = null) {
    val text = if (message != null) "$message\n${t.stackTraceToString()}" else t.stackTraceToString()

    Log.println(priority.coerceIn(Log.VERBOSE, Log.ASSERT), TAG, text)

    if (priority >= Log.ERROR)
        crashlytics?.recordException(if (message != null) Exception(message, t) else t)
}

/** Logs [message] (its string form) at debug level. */
fun log(message: Any?) = write(Log.DEBUG, message.toString())

/** Logs [prefix] followed by [message] at debug level, e.g. a tag and a text that goes on from it. */
fun log(prefix: String, message: Any?) = write(Log.DEBUG, "$prefix$message")

/** Logs [message] at [priority]. */
fun log(priority: Int, message: String) = write(priority, message)

/** Logs [t] with its stack trace at error level and reports it. */
fun log(t: Throwable) = write(Log.ERROR, t)

/** Logs [t] with its stack trace at [priority]; from [Log.ERROR] up it is also reported. */
fun log(priority: Int, t: Throwable) = write(priority, t)

fun logVerbose(message: String) = write(Log.VERBOSE, message)

fun logDebug(message: String) = write(Log.DEBUG, message)

/** Logs this text at debug level. */
@JvmName("logDebugText")
fun String.logDebug() = write(Log.DEBUG, this)

fun logInfo(message: String) = write(Log.INFO, message)

fun logWarning(message: String) = write(Log.WARN, message)

fun logWarning(t: Throwable) = write(Log.WARN, t)

fun logError(message: String) = write(Log.ERROR, message)

/** Logs [t] at error level and reports it. */
fun logError(t: Throwable) = write(Log.ERROR, t)

/** Logs [t] at [priority]; from [Log.ERROR] up it is also reported. */
fun logError(priority: Int, t: Throwable) = write(priority, t)

/** Logs [message] with the stack trace of its cause [t] at error level and reports both. */
fun logError(message: String, t: Throwable) = write(Log.ERROR, t, message)

/** Logs [t] at error level and reports it as a non-fatal exception. */
fun logException(t: Throwable) = write(Log.ERROR, t)

/** Logs [t] at [priority]; from [Log.ERROR] up it is also reported as a non-fatal exception. */
fun logException(priority: Int, t: Throwable) = write(priority, t)

/** Logs this throwable at error level and reports it as a non-fatal exception. */
@JvmName("logExceptionOf")
fun Throwable.logException() = write(Log.ERROR, this)

/** Logs this throwable at error level and reports it as a non-fatal exception. */
fun Throwable.logAsNonFatal() = write(Log.ERROR, this)

/** Logs this throwable at debug level only: an expected failure that needs no report. */
fun Throwable.logIgnored() = write(Log.DEBUG, this)

/** The full stack trace of [t], causes included. */
fun stackTraceString(t: Throwable): String = t.stackTraceToString()

/** The full stack trace of this throwable, causes included. */
@JvmName("stackTraceStringOf")
fun Throwable.stackTraceString(): String = stackTraceToString()

/**
 * The logger object of the app, for callers that log through an object (Java code among them).
 * Every member writes through the top-level functions of this file.
 */
object Logger2 {

    @JvmStatic
    fun log(priority: Int, t: Throwable) = logging.log(priority, t)

    @JvmStatic
    fun log(priority: Int, message: String) = logging.log(priority, message)

    @JvmStatic
    fun log(t: Throwable) = logging.log(t)

    @JvmStatic
    fun log(message: Any?) = logging.log(message)

    @JvmStatic
    fun log(prefix: String, message: Any?) = logging.log(prefix, message)

    @JvmStatic
    fun logWithPriority(priority: Int, t: Throwable) = logging.log(priority, t)

    @JvmStatic
    fun logThrowableWithPriority(priority: Int, t: Throwable) = logging.log(priority, t)

    @JvmStatic
    fun v(message: String) = logVerbose(message)

    @JvmStatic
    fun trace(message: String) = logVerbose(message)

    /** Logs where [t] was created, at verbose level: a trace point rather than a failure. */
    @JvmStatic
    fun trace(t: Throwable) = logging.log(Log.VERBOSE, t)

    @JvmStatic
    fun d(message: String) = logging.logDebug(message)

    @JvmStatic
    fun debug(message: String) = logging.logDebug(message)

    @JvmStatic
    fun logDebug(message: String) = logging.logDebug(message)

    @JvmStatic
    fun i(message: String) = logging.logInfo(message)

    @JvmStatic
    fun info(message: String) = logging.logInfo(message)

    @JvmStatic
    fun logInfo(message: String) = logging.logInfo(message)

    @JvmStatic
    fun w(message: String) = logging.logWarning(message)

    @JvmStatic
    fun w(t: Throwable) = logging.logWarning(t)

    @JvmStatic
    fun w(priority: Int, t: Throwable) = logging.log(priority, t)

    @JvmStatic
    fun warn(message: String) = logging.logWarning(message)

    @JvmStatic
    fun warn(t: Throwable) = logging.logWarning(t)

    @JvmStatic
    fun warn(message: String, t: Throwable) = logging.log(Log.WARN, Exception(message, t))

    @JvmStatic
    fun logWarning(message: String) = logging.logWarning(message)

    @JvmStatic
    fun logWarning(t: Throwable) = logging.logWarning(t)

    @JvmStatic
    fun e(t: Throwable) = logging.logError(t)

    @JvmStatic
    fun error(t: Throwable) = logging.logError(t)

    @JvmStatic
    fun logError(t: Throwable) = logging.logError(t)

    @JvmStatic
    fun logError(priority: Int, t: Throwable) = logging.logError(priority, t)

    @JvmStatic
    fun logException(t: Throwable) = logging.logException(t)

    @JvmStatic
    fun logException(priority: Int, t: Throwable) = logging.logException(priority, t)

    @JvmStatic
    fun logThrowable(t: Throwable) = logging.logException(t)

    @JvmStatic
    fun logThrowable(priority: Int, t: Throwable) = logging.logException(priority, t)

    @JvmStatic
    fun exception(t: Throwable) = logging.logException(t)

    @JvmStatic
    fun report(t: Throwable) = logging.logException(t)

    @JvmStatic
    fun reportException(t: Throwable) = logging.logException(t)

    @JvmStatic
    fun reportNonFatal(t: Throwable) = logging.logException(t)

    /** A failure that would have crashed the app had it not been caught: logged and reported. */
    @JvmStatic
    fun f(t: Throwable) = logging.log(Log.ASSERT, t)

    @JvmStatic
    fun stackTrace(t: Throwable): String = stackTraceString(t)

    @JvmStatic
    fun stackTraceText(t: Throwable): String = stackTraceString(t)

    @JvmStatic
    fun stackTraceString(t: Throwable): String = logging.stackTraceString(t)

    /**
     * The country of the mobile network the device is on (ISO 3166 code, upper case), else of its
     * SIM card; null without telephony or when neither is known.
     */
    @JvmStatic
    fun networkCountry(context: Context): String? {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null

        return (telephony.networkCountryIso?.takeIf { it.isNotEmpty() } ?: telephony.simCountryIso?.takeIf { it.isNotEmpty() })
            ?.uppercase(Locale.US)
    }

    /** The country the device is in; see [networkCountry]. */
    @JvmStatic
    fun deviceCountryCode(context: Context): String? = networkCountry(context)

    /** Copies [text] to the clipboard and confirms with the toast [successRes] (else [errorRes]; 0 shows none); see [helpers.copyToClipboard]. */
    @JvmStatic
    fun copyToClipboard(context: Context, text: String, @StringRes successRes: Int, @StringRes errorRes: Int) {
        context.copyToClipboard(text, successRes, errorRes)
    }

    /** Shows what [order] costs with [shippingMethod] in the given views; see [helpers.updatePriceSummary]. */
    @JvmStatic
    fun setOrderDetails(
        order: com.dorderio.app.model.PrintOrder,
        shippingMethod: com.dorderio.app.model.ShippingMethod,
        copies: android.widget.TextView,
        productPrice: android.widget.TextView,
        description: android.widget.TextView,
        shippingTime: android.widget.TextView,
        shippingPrice: android.widget.TextView,
        shippingMethodName: android.widget.TextView,
        total: android.widget.TextView
    ) = order.updatePriceSummary(shippingMethod, copies, productPrice, description, shippingTime, shippingPrice, shippingMethodName, total)

    /**
     * The first part of the clipboard's text that [pattern] matches, or null (after the toast
     * [errorRes], unless 0) when the clipboard holds none.
     */
    @JvmStatic
    fun matchFromClipboard(context: Context, pattern: Pattern, @StringRes errorRes: Int): String? {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val text = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
        val matcher = text?.let { pattern.matcher(it) }
        val match = if (matcher != null && matcher.find()) matcher.group() else null

        if (match == null && errorRes != 0) Toast.makeText(context, errorRes, Toast.LENGTH_SHORT).show()

        return match
    }

    /** Shows [error] on [field] (on its TextInputLayout when it has one). */
    @JvmStatic
    fun setError(field: EditText, error: CharSequence?) {
        val layout = generateSequence(field.parent) { it.parent }.firstOrNull { it is TextInputLayout } as? TextInputLayout

        if (layout != null) layout.error = error else field.error = error
    }

    /** Shows the text [errorRes] on [field]; see [setError]. */
    @JvmStatic
    fun setErrorRes(field: EditText, @StringRes errorRes: Int) = setError(field, field.context.getString(errorRes))

    /** Clears the error shown on [field]; see [setError]. */
    @JvmStatic
    fun clearError(field: EditText) = setError(field, null)

    /**
     * Logs (and reports) that the PDF [file] could not be opened: its name and size, and whether it
     * was opened with a password (the password itself stays out of the log).
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun logPdfOpenFailure(context: Context, file: File, password: String?) =
        logging.logException(Exception("Unable to open PDF ${file.name} (${file.length()} bytes, ${if (password.isNullOrEmpty()) "no password" else "with a password"})"))

    /** A one-line description of [t] and its causes: class and message of each. */
    @JvmStatic
    fun describe(t: Throwable): String = generateSequence(t) { it.cause?.takeIf { cause -> cause !== it } }
        .joinToString(" <- ") { "${it.javaClass.name}: ${it.message}" }
}

/**
 * The same logger under the name `Logger`, for Java callers that import it by that name (Java has
 * no import aliases; Kotlin callers import [Logger2] as `Logger`).
 */
object Logger {

    @JvmStatic
    fun log(priority: Int, t: Throwable) = logging.log(priority, t)

    @JvmStatic
    fun debug(message: String) = logDebug(message)
}

/** The longest text [formatForLog] keeps. */
private const val MAX_LOG_TEXT = 2000

/**
 * [value] as one log line: line breaks turned into spaces, and cut to [MAX_LOG_TEXT] characters
 * with the full length noted, so that a large response does not flood the log.
 */
fun formatForLog(value: Any?): String {
    val text = value.toString().replace("\r\n", " ").replace('\n', ' ')

    return if (text.length > MAX_LOG_TEXT) "${text.take(MAX_LOG_TEXT)}… (${text.length} characters)" else text
}

/** This value as one log line: see [formatForLog]. */
@JvmName("formatForLogOf")
fun Any?.formatForLog(): String = formatForLog(this)

/** Appends [value] to [builder], logs the whole text at info level and returns it. */
fun appendAndLog(builder: StringBuilder, value: Any?): String = builder.append(value).toString().also { logInfo(it) }

/**
 * Runs [block] and returns its result; a throwable it throws is logged and reported instead of
 * propagating, and the result is then null.
 */
inline fun <T> catchOn(block: () -> T): T? = try {
    block()
} catch (t: Throwable) {
    logException(t)
    null
}
