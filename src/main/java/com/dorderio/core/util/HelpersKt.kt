/*
 * Collects extension helpers used across the app: Gson-based serialization for bundles and
 * intents, locale-aware parsing of typed numbers, copying of content Uris into a temporary folder,
 * notification channel and pending intent setup, and recoloring of views, dialogs and text widgets
 * with the whitelabel primary color. The whitelabel helpers share one pattern. They compare
 * primaryColor with themePrimaryColor and stop when the two are equal. Otherwise they swap only
 * colors whose RGB matches the theme primary, keeping each color's alpha. Tint lists are built
 * against the state order in tintStates, so a state's index there decides which color it gets.
 * fileFrom feeds copyUriToFile and copyStreamToFile, and deleteIfInTempFolder removes files later,
 * acting only on paths whose parent contains the same temporary folder name.
 */
@file:JvmName("HelpersKt")
@file:JvmMultifileClass

package com.dorderio.core.util

import android.app.Activity
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.RippleDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.graphics.alpha
import androidx.core.widget.TextViewCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.dorderio.core.base.gson as GSON
import resources.attributeColor
import resources.backgroundColor
import resources.color
import helpers.decimalFormatSymbols
import resources.textColor as defaultTextColor
import resources.drawable
import helpers.findActivity
import helpers.hideKeyboard
import resources.isDarkTheme
import resources.isLightThemeForced
import resources.primaryColor
import common.cacheDir as storageDir
import resources.getString as string
import resources.themePrimaryColor
import resources.useSubTextAsHeading
import resources.whitelabel

import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.runDelayed as delay
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.view.CheckBox
import com.dorderio.core.view.CheckedTextView
import com.dorderio.core.view.RadioButton
import com.dorderio.core.view.Switch
import com.dorderio.core.view.TextInputEditText
import com.google.android.material.color.MaterialColors
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import widget.ImeActionListener
import widget.SimpleTextWatcher
import fonts.TypefaceStyles
import widget.applyWhitelabel
import com.dorderio.core.util.toolbarActivity as toolbarActivityOf
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.onLaidOut as onLaidOutWithFragment

import logging.log
import logging.logDebug
import logging.logError
import logging.logWarning
import logging.logError as reportError

import system.notificationManager

import graphics.withAlpha

import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.internal.toHexString

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.childrenRecursiveSequence
import org.jetbrains.anko.doAsync as doAsyncInBackground
import org.jetbrains.anko.uiThread

import org.json.JSONArray
import org.json.JSONObject

/**
 * Checked and enabled state combinations in a fixed order. ColorStateList uses the first matching
 * entry, and applyWhitelabel reads tintStates[0] to [3] by index, so this order must match the
 * color arrays built for CompoundButton and CheckedTextView.
 */
val tintStates = arrayOf(
        intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked),
        intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_checked),
        intArrayOf(-android.R.attr.state_enabled, android.R.attr.state_checked),
        intArrayOf(-android.R.attr.state_enabled, -android.R.attr.state_checked)
        )
/**
 * The second, empty state set matches every state, so it is the ripple's fallback color whenever
 * the view is not both enabled and checked.
 */
val rippleStates = arrayOf(
        intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked),
        intArrayOf()
        )

/**
 * Built on first use by asSignedNumber and asDecimalNumber and reused afterwards; null until then.
 */
var signedNumberRegex: Regex? = null
var decimalNumberRegex: Regex? = null

/**
 * Stores value as a JSON string from serialized(), so it can be read back with getSerialized and a
 * matching TypeToken.
 */
fun Bundle.putSerialized(key: String, value: Any) = putString(key, value.serialized())

/**
 * Returns null when the key is missing or when deserialize fails; the "Extra " prefix only labels
 * the logged error.
 */
fun <T> Bundle.getSerialized(key: String, typeToken: TypeToken<T>): T? = getString(key)?.deserialize(typeToken, "Extra ")

fun <T> Bundle.putSerialized(key: String, value: T, typeToken: TypeToken<T>) = putString(key, value.serialized(typeToken))

/**
 * Null when the intent has no extras bundle, otherwise the same lookup as Bundle.getSerialized.
 */
fun <T> Intent.getExtraSerialized(key: String, typeToken: TypeToken<T>): T? = extras?.getSerialized(key, typeToken)

/**
 * Parses this JSON into the type of typeToken and returns null rather than the parsed value on
 * failure. A syntax error whose message mentions a duplicate key is retried through a generic
 * round trip: the text is parsed as Any, written back out with serialized(), and the result is
 * parsed into the target type. Any other failure is reported with errorPrefix, the target type and
 * the raw text, and null is returned.
 */
fun <T> String.deserialize(typeToken: TypeToken<T>, errorPrefix: String = ""): T? {
    val type = typeToken.type

    return try {
        GSON.fromJson<T>(this, type)
    } catch (e: JsonSyntaxException) {
        if (e.message?.contains("duplicate key") == true) {
            logWarning(Exception("Duplicate JSON key, falling back to remove duplicates and retry", e))

            // The retry uses the default empty errorPrefix, so a failure here is reported without
            // the caller's prefix.
            deserialize(object : TypeToken<Any>() {})?.serialized()?.deserialize(typeToken)
        } else {
            reportError(Exception("$errorPrefix$type cannot be deserialized from $this", e))

            null
        }
    } catch (e: Throwable) {
        reportError(Exception("$errorPrefix$type cannot be deserialized from $this", e))

        null
    }
}

/**
 * Serializes with the runtime class of this; use the TypeToken overload below for generic values
 * whose type arguments would otherwise be lost.
 */
fun Any.serialized(): String = GSON.toJson(this)

fun <T> T.serialized(typeToken: TypeToken<out T>): String = GSON.toJson(this, typeToken.type)

/**
 * Whether this [View] can be "focused", which means it's both [View.isFocusable] and [View.isFocusableInTouchMode] at
 * the same time.
 */
var View.canBeFocused: Boolean
    get() = isFocusable && isFocusableInTouchMode
    set(value) {
        // Both flags are set together so the getter, which needs both, reports the same value
        // back.
        isFocusable = value
        isFocusableInTouchMode = value

        // Turning focusability off also clears any focus the view currently holds.
        if (!value)
            clearFocus()
    }

/**
 * Whether the heading goes into the sub text or the content title is decided by
 * useSubTextAsHeading() on every call.
 */
fun NotificationCompat.Builder.setHeading(heading: String): NotificationCompat.Builder = if (useSubTextAsHeading())
    setSubText(heading)
else
    setContentTitle(heading)

/**
 * When a selection listener is configured, the view's visibility is left untouched and the
 * listener is told instead. It is told only when the requested visibility differs from the current
 * one, with VISIBLE mapped to true and INVISIBLE or GONE to false.
 */
fun View.setProgressVisibility(progressVisibility: Int) {
    if (Config.viewSelectionListener == null)
        visibility = progressVisibility
    else if (visibility != progressVisibility)
        Config.viewSelectionListener?.onViewSelectionChanged(this, progressVisibility == View.VISIBLE)
}

/**
 * Returns the throwable raised by dismiss(), after logging it at debug level, or null when the
 * dismissal succeeded.
 */
fun DialogInterface.dismissSafely(): Throwable? {
    return try {
        dismiss()

        null
    } catch (e: Throwable) {
        log(Log.DEBUG, e)

        e
    }
}

/**
 * Fonts and whitelabel colors are applied after show(), once the dialog's views exist. Any
 * failure, including one from that styling, is logged and turns into a null return.
 */
fun AlertDialog.Builder.showSafely(): AlertDialog? {
    return try {
        show().also { it.applyCustomFontAndWhitelabel(null) }
    } catch (e: Throwable) {
        log(Log.DEBUG, e)

        null
    }
}

/**
 * Runs task in the background through Anko's doAsync, with this held weakly in the context. If the
 * shared executor hasn't started the task when the 100 ms delay passed to delay elapses, a new
 * thread runs it instead. Both paths compete for a single compareAndSet on the AtomicBoolean, so
 * the task runs at most once.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(WeakReference(this))
    val started = AtomicBoolean(false)

    doAsyncInBackground({ log(Log.ERROR, it) }) {
        if (started.compareAndSet(false, true)) {
            // This path runs task with the context Anko created, while the fallback thread below
            // uses the local context; both wrap this in a WeakReference.
            task()
        }
    }

    // Runs the task on its own thread if the background executor hasn't picked it up in time
    delay(100L) {
        if (started.compareAndSet(false, true)) {

            thread {
                try {
                    context.task()
                } catch (e: Throwable) {
                    log(Log.ERROR, e)
                }
            }
        }
    }
}

/**
 * Same contract as dismissSafely: the caught throwable is logged at debug level and returned, and
 * null means the dialog was shown.
 */
fun Dialog.showDialogSafely(): Throwable? {
    return try {
        show()

        null
    } catch (e: Throwable) {
        log(Log.DEBUG, e)

        e
    }
}

/**
 * Copies the content behind the intent's Uri into tempContentUriFolder and pairs the file with its
 * MIME type. Without callback the work runs on the calling thread and the pair is returned. With
 * callback the work runs through doAsync, the callback receives the pair on the UI thread, and the
 * immediate return is null to null. A missing Uri, a missing name, or any failure (passed to
 * onError or reported) also yields null to null.
 */
fun Context.fileFrom(
    intent: Intent,
    tempContentUriFolder: File = File(storageDir, "temp_content_uri_folder"),
    overrideNameOnUriConflict: Boolean = false,
    keepName: Boolean = false,
    onError: ((Throwable) -> Unit)? = null,
    callback: ((File?, String?) -> Unit)? = null
): Pair<File?, String?> {
    val fileFromIntent = fun(): Pair<File?, String?> {
        val uri = intent.uri ?: return null to null

        return try {
            val documentFile = DocumentFile.fromSingleUri(this, uri)
            // keepName prefers the display name from DocumentFile, with the Uri's last path
            // segment as the fallback. Everything up to the last separator is dropped, so a
            // segment such as "primary:Download/a.pdf" becomes "a.pdf".
            val name = ((if (keepName) documentFile?.name else null) ?: uri.lastPathSegment ?: return null to null)
                .substringAfterLast(File.separator)
            var file = File(tempContentUriFolder, name)

            // On a name clash the Uri's hash code is prefixed, e.g. "a.pdf" becomes "12345_a.pdf".
            // Without the flag, an existing file of that name is overwritten unless
            // copyStreamToFile finds it unchanged.
            if (overrideNameOnUriConflict && file.exists())
                file = File(tempContentUriFolder, "${uri.hashCode()}_$name")

            // The folder must exist before copyUriToFile creates the target file inside it.
            tempContentUriFolder.mkdirs()
            copyUriToFile(uri, file, this, documentFile)

            // The DocumentFile type is preferred; the content resolver is asked only when that
            // type is null.
            file to (documentFile?.type ?: contentResolver.getType(uri))
        } catch (e: Throwable) {
            if (onError != null)
                onError(e)
            else
                reportError(e)

            null to null
        }
    }

    return if (callback != null) {
        // Captured on the caller's thread so that a null result logged from the background thread
        // still shows who asked for the file.
        val originalStacktrace = Exception()

        doAsync {
            val (file, type) = fileFromIntent()

            // If result is null, we might not have been able to pick up what Uri the intent had
            if (file == null)
                logWarning(originalStacktrace)

            uiThread { callback(file, type) }
        }

        // In this branch the real result arrives through callback only.
        null to null
    } else fileFromIntent()
}

/**
 * From Android O the service is started as a foreground service. Any failure is reported and turns
 * into null.
 */
fun Context.startNotificationService(intent: Intent): ComponentName? =
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intent)
            else
                startService(intent)
        } catch (e: Throwable) {
            reportError(e)

            null
        }

/**
 * Parses free text typed in the current locale into a Double. The locale minus sign becomes '-'
 * and the locale decimal separator becomes '.'. The lazily built regex then strips every run of
 * characters outside its kept set of digits, '-', '.' and backslash. With ',' as the separator,
 * "-3,5 kg" becomes "-3.5 kg", then "-3.5", then -3.5. An empty result or a lone '-' gives null,
 * and text that BigDecimal rejects is logged and also gives null.
 */
fun String.asDecimalNumber(): Double? {
    val s =
        replace(
            oldChar = decimalFormatSymbols().getMinusSignSafely(),
            newChar = '-'
        ).replace(
            oldChar = decimalFormatSymbols().decimalSeparator,
            newChar = '.'
        )

    if (decimalNumberRegex == null)
        decimalNumberRegex = Regex("[^\\-\\d\\\\.]+")

    val number = decimalNumberRegex!!.replace(s, "")

    if (number.isNotEmpty() && number != "-") {
        try {
            return BigDecimal(number).toDouble()
        } catch (e: Throwable) {
            logError(e)
        }
    }

    return null
}

/**
 * Cleans text for an unsigned decimal input field. Both the ASCII and the locale minus signs are
 * removed, every '.' becomes the locale decimal separator, and only the first separator is kept.
 * With ',' as the separator, "1.2.3" turns into "1,2,3" and then "1,23"; with '.' it turns into
 * "1.23".
 */
fun String.asDecimalNumberInput(): String {
    val decimalSeparator = decimalFormatSymbols().decimalSeparator
    var value = replace("-", "")
            .replace(decimalFormatSymbols().getMinusSignSafely().toString(), "")
            .replace(".", decimalSeparator.toString())

    // Replacing excess decimal separators so that only the first one remains
    val decimalSeparatorCount = value.asIterable().count { it == decimalSeparator }

    if (decimalSeparatorCount > 1) {
        // The index is taken before removal. No separator precedes it, so it is still the right
        // insertion point in the stripped string.
        val firstDecimalSeparatorIndex = value.indexOf(decimalSeparator)
        value = StringBuilder(value.replace(decimalSeparator.toString(), "")).apply {
            insert(firstDecimalSeparatorIndex, decimalSeparator)
        }.toString()
    }

    return value
}

/**
 * Elements found in exactly one of the two collections, e.g. [1, 2, 3] and [2, 3, 4] give {1, 4};
 * duplicates collapse because the result is a set.
 */
infix fun <T> Iterable<T>.symmetricDifference(other: Iterable<T>): Set<T> {
    val union = toMutableSet()
    union.addAll(other)
    return union - intersect(other)
}

fun Activity.unlockOrientation() {
    // Releases a lock set by lockOrientation and lets the system choose the orientation again.
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

/**
 * Versions above P scan through MediaScannerConnection, using the Uri's string form as the path;
 * older ones receive the scan-file broadcast.
 */
fun scanMediaFile(context: Context, uri: Uri) {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
        MediaScannerConnection.scanFile(context, arrayOf(uri.toString()), null, null)
    } else {
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
    }
}

/**
 * Unsigned variant: ASCII '-' is removed before parsing, so "-42" gives 42.
 */
fun String.asNumber(): Int? = replace("-", "").asSignedNumber()

/**
 * Maps the locale minus sign to '-', keeps only digits and '-', then parses with BigDecimal and
 * converts to Int. For example, "Qty: -12 pcs" gives -12. An empty result or a lone '-' returns
 * null.
 */
fun String.asSignedNumber(): Int? {
    val s = replace(decimalFormatSymbols().getMinusSignSafely(), '-')

    if (signedNumberRegex == null)
        signedNumberRegex = Regex("[^\\-\\d]+")

    // Removes everything but digits and the minus sign, since negative numbers are supported
    val number = signedNumberRegex!!.replace(s, "")

    return if (number.isNotEmpty() && number != "-") BigDecimal(number).toInt() else null
}

/**
 * Maps the legacy ISO 639 codes that [Locale.getLanguage] may return to their current form.
 */
val Locale.normalizedLanguage: String
    get() = language.let {
        // Any other code, including the current ones, is passed through unchanged.
        when (it) {
            "in" -> "id" // Indonesian
            "iw" -> "he" // Hebrew
            "ji" -> "yi" // Yiddish
            else -> it
        }
    }

/**
 * Gets the last [ScreenFragment] of this manager, or the last one that passes [predicate] if given.
 */
fun FragmentManager?.getLastScreen(predicate: ((ScreenFragment) -> Boolean)?): ScreenFragment? {
    // Null when the manager is null. Only ScreenFragment instances are considered, and the last
    // match in fragments order wins.
    return this?.fragments?.asSequence()?.filterIsInstance<ScreenFragment>()?.run {
        if (predicate != null) lastOrNull(predicate) else lastOrNull()
    }
}

/**
 * Capitalizes the first character through [Character.toUpperCase], independent of the default locale
 */
fun String.capitalizedLocaleIndependent() =
    if (isNotEmpty() && this[0].isLowerCase())
        /**
         * Empty strings and strings that don't start with a lowercase char are returned as they
         * are.
         */
        this[0].uppercaseChar() + substring(1)
    else this

/**
 * Decapitalizes the first character through [Character.toLowerCase], independent of the default locale
 */
fun String.decapitalizedLocaleIndependent() =
    if (isNotEmpty() && this[0].isUpperCase())
        this[0].lowercaseChar() + substring(1)
    else this

/**
 * Unlike the helper above, this follows the default locale's case rules.
 */
fun String.capitalized() = capitalize(Locale.getDefault())

/**
 * Prefixes name, e.g. "confirm" gives "DIALOG_confirm".
 */
fun dialogTag(name: String) = "DIALOG_$name"

/**
 * Extracts the path part of a document ID. For "primary:Download/a.pdf" the colon sits at index 7,
 * so the text after it, "Download/a.pdf", is returned. With no colon past index 1, the text after
 * an encoded "%3A" is used, or the whole ID if that is absent too. If the Uri isn't a document
 * Uri, the error is reported. MediaStore image, video and audio Uris then give their last segment,
 * and other Uris give their path or, failing that, their string form.
 */
fun getDocumentPath(documentUri: Uri): String {
    try {
        val path = DocumentsContract.getDocumentId(documentUri)
        val colonIndex = path.lastIndexOf(':')

        return if (colonIndex > 1)
            path.substring(colonIndex + 1)
        else
            path.substringAfter("%3A")
    } catch (e: Throwable) {
        reportError(e)

        val path = documentUri.toString()

        return when {
            path.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) -> path.removePrefix(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()).removePrefix(File.separator).substringAfterLast(File.separator)
            path.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()) -> path.removePrefix(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()).removePrefix(File.separator).substringAfterLast(File.separator)
            path.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()) -> path.removePrefix(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()).removePrefix(File.separator).substringAfterLast(File.separator)
            else -> documentUri.path ?: path
        }
    }
}

/**
 * Counterpart of getDocumentPath that returns the part before the colon, e.g. "primary" for
 * "primary:Download/a.pdf". The fallback maps MediaStore Uris to "image", "video" or "audio".
 */
fun getDocumentType(documentUri: Uri): String {
    try {
        val path = DocumentsContract.getDocumentId(documentUri)
        val colonIndex = path.lastIndexOf(':')

        return if (colonIndex > 1)
            path.substring(0, colonIndex)
        else
            path.substringBefore("%3A")
    } catch (e: Throwable) {
        reportError(e)

        val path = documentUri.toString()

        return when {
            path.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) -> "image"
            path.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()) -> "video"
            path.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()) -> "audio"
            else -> documentUri.path ?: path
        }
    }
}

/**
 * Creates an [Intent] for picking content of the given [mimeType].
 *
 * @param isDocument If true, the document picker is used on Android 11 and above. Default value is false.
 */
fun createGetContentIntent(mimeType: String, isDocument: Boolean = false): Intent = Intent(if (isDocument && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
    Intent.ACTION_OPEN_DOCUMENT
else
    Intent.ACTION_GET_CONTENT).setType(mimeType)

/**
 * Locale.US keeps the result stable under locales with special case rules, such as Turkish dotted
 * and dotless i.
 */
fun String.lowerCaseLocaleIndependent(): String = this.toLowerCase(Locale.US)

/**
 * Falls back to ASCII '-' and logs a warning if reading minusSign throws.
 */
fun DecimalFormatSymbols.getMinusSignSafely(): Char {
    try {
        return minusSign
    } catch (e: Throwable) {
        logWarning(e)
    }
    return '-'
}

/**
 * Falls back to '%' and logs a warning if reading percent throws.
 */
fun DecimalFormatSymbols.getPercentSign(): Char {
    try {
        return percent
    } catch (e: Throwable) {
        logWarning(e)
    }
    return '%'
}

val Enum<*>.nameLowerCase get() = name.lowerCaseLocaleIndependent()

/**
 * Turns an underscore-separated constant name into words, e.g. "ORDER_STATUS" gives "Order
 * Status". Each word is appended with a leading space, so substring(1) drops the first one.
 * Trailing empty segments left by a final underscore are dropped before the loop.
 */
fun String.normalized(): String {
    val normalized = StringBuilder()

    for (s in split('_').dropLastWhile { it.isEmpty() }) {
        normalized.append(' ')
        normalized.append(s.lowerCaseLocaleIndependent().capitalizedLocaleIndependent())
    }

    return normalized.substring(1)
}

/**
 * Ensures that a notification channel with the given [id] exists, creating it with [name] and an importance taken
 * from the last segment of the [id] otherwise.
 *
 * @return The [id] of the channel
 */
fun Context.getNotificationChannel(id: String, name: String): String {
    // Channels exist only from Android O on; earlier versions simply get the id back.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        return id

    try {
        // An existing channel keeps its settings. If the lookup throws, the error is logged and
        // the channel is created anyway.
        if (notificationManager(this).getNotificationChannel(id) != null)
            return id
    } catch (e: Throwable) {
        log(Log.ERROR, e)
    }

    // The suffix after the last dot picks the importance, e.g. "orders.4" gives IMPORTANCE_HIGH. A
    // non-numeric or out-of-range suffix gives IMPORTANCE_DEFAULT.
    val importance = when (id.substringAfterLast('.')) {
        "0" -> NotificationManager.IMPORTANCE_NONE
        "1" -> NotificationManager.IMPORTANCE_MIN
        "2" -> NotificationManager.IMPORTANCE_LOW
        "3" -> NotificationManager.IMPORTANCE_DEFAULT
        "4" -> NotificationManager.IMPORTANCE_HIGH
        "5" -> NotificationManager.IMPORTANCE_MAX
        else -> NotificationManager.IMPORTANCE_DEFAULT
    }

    val channel = NotificationChannel(id, name, importance).apply {
        // Only HIGH and MAX channels get lights and vibration.
        if (importance >= NotificationManager.IMPORTANCE_HIGH) {
            enableLights(true)
            enableVibration(true)
        }
    }

    notificationManager(this).createNotificationChannel(channel)

    return id
}

/**
 * Resolves title as a string resource before delegating to the platform overload.
 */
fun NotificationCompat.Builder.addAction(icon: Int, title: Int, intent: PendingIntent): NotificationCompat.Builder =
    addAction(icon, string(title), intent)

/**
 * Turns "" into null. Null stays null, and any other string, including a blank one, is returned as
 * is.
 */
fun String?.nullIfEmpty() = takeIf { it?.isEmpty() != true }

/**
 * Above R, i.e. Android 12 and later, FLAG_IMMUTABLE is added, since those versions require a
 * mutability flag on every PendingIntent.
 */
val pendingIntentFlags get() = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT

/**
 * A foreground-service PendingIntent exists only from O on; otherwise getService is used.
 */
fun Context.getNotificationServicePendingIntent(requestCode: Int, intent: Intent, asForegroundService: Boolean): PendingIntent =
    if (asForegroundService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        PendingIntent.getForegroundService(this, requestCode, intent, pendingIntentFlags)
    else
        PendingIntent.getService(this, requestCode, intent, pendingIntentFlags)

/**
 * Shorthand for addTextWatcher with only afterTextChanged; keep the returned watcher to remove it
 * later.
 */
fun TextView.addTextEditedListener(listener: (Editable) -> Unit): TextWatcher = addTextWatcher(afterTextChanged = listener)

/**
 * Shorthand for addTextWatcher with only onTextChanged.
 */
fun TextView.addTextChangeListener(listener: (CharSequence, Int, Int, Int) -> Unit): TextWatcher = addTextWatcher(onTextChanged = listener)

/**
 * Wraps the three optional callbacks in a SimpleTextWatcher, attaches it and returns it so callers
 * can remove it.
 */
fun TextView.addTextWatcher(
    beforeTextChanged: ((CharSequence, Int, Int, Int) -> Unit)? = null,
    onTextChanged: ((CharSequence, Int, Int, Int) -> Unit)? = null,
    afterTextChanged: ((Editable) -> Unit)? = null
): TextWatcher = SimpleTextWatcher(beforeTextChanged, onTextChanged, afterTextChanged).also { addTextChangedListener(it) }

/**
 * Rewrites the text after each edit with replace. setText inside the listener triggers it again,
 * and that nested call stops only when replace returns null or the same text, so replace has to
 * settle on a fixed result. The caret goes back to its old index clamped to the new length: index
 * 5 with a 3-character result lands at 3, and a missing selection (-1) becomes 0.
 */
fun TextView.addTextReplacer(
    replace: (text: String) -> String?
): TextWatcher = addTextEditedListener { editable ->
    val text = editable.toString()

    if (text.isNotEmpty()) {
        val replaced = replace(text)

        if (replaced != null && replaced != text) {
            try {
                val selection = selectionStart

                setText(replaced)

                (this as? EditText)?.setSelection(max(0, min(selection, replaced.length)))
            } catch (e: Throwable) {
                log(Log.ERROR, e)
            }
        }
    }
}

/** Returns the first ancestor [TextInputLayout] we find travelling towards our parents.  */
fun EditText.findTextInputLayout(): TextInputLayout? {
    // Starts at the parent and climbs until the parent is no longer a View, which ends the walk at
    // the top of the hierarchy.
    var v : Any? = this.parent

    while (v is View) {
        if (v is TextInputLayout) {
            return v
        }

        v = v.parent
    }

    return null
}

/**
 * Walks every descendant, not only the direct children, and styles stock platform widgets. Fonts
 * follow each view's current bold and italic style, and colors come from the whitelabel helpers
 * below. The app's own view classes are left untouched.
 */
fun ViewGroup.applyWhitelabelToChildren(fragment: Fragment?) {
    // Branch order matters. The app's own view classes match first and are skipped, Switch must
    // precede CompoundButton and TextView, CompoundButton (a Button) must precede Button, and
    // EditText must precede TextView.
    childrenRecursiveSequence().forEach { childView ->
        when (childView) {
            is com.dorderio.core.view.Button -> { }
            is CheckBox -> { }
            is RadioButton -> { }
            is Switch -> { }
            is CheckedTextView -> { }
            is TextInputEditText -> { }
            is com.dorderio.core.view.TextView -> { }
            is android.widget.Switch -> {
                // Switch is a subtype of both TextView and CompoundButton, apply font here and not in TextView
                val currentTypeface = childView.typeface
                // Bold plus italic is tested before either alone, so a bold italic face keeps
                // both; a null typeface gets the regular font.
                TypefaceStyles.setFont(
                    childView,
                    when {
                        currentTypeface == null -> TypefaceStyles.regularFont
                        currentTypeface.isBold && currentTypeface.isItalic -> TypefaceStyles.boldItalicFont
                        currentTypeface.isBold -> TypefaceStyles.boldFont
                        currentTypeface.isItalic -> TypefaceStyles.italicFont
                        else -> TypefaceStyles.regularFont
                    }
                )
            }
            is CompoundButton -> childView.applyCustomFontAndWhitelabel()
            is Button -> { }
            is android.widget.CheckedTextView -> childView.applyCustomFontAndWhitelabel(childView.context)
            is EditText -> {
                // Apply font here, then go and apply whitelabel
                val currentTypeface = childView.typeface
                TypefaceStyles.setFont(
                    childView,
                    when {
                        currentTypeface == null -> TypefaceStyles.regularFont
                        currentTypeface.isBold && currentTypeface.isItalic -> TypefaceStyles.boldItalicFont
                        currentTypeface.isBold -> TypefaceStyles.boldFont
                        currentTypeface.isItalic -> TypefaceStyles.italicFont
                        else -> TypefaceStyles.regularFont
                    }
                )
                // Recolors through the non-layout path of EditText.applyWhitelabel, passing
                // fragment on for the post-layout pass.
                childView.applyWhitelabel(fragment)
            }
            is TextView -> {
                // Apply font here, then go and apply whitelabel
                val currentTypeface = childView.typeface
                TypefaceStyles.setFont(
                    childView,
                    when {
                        currentTypeface == null -> TypefaceStyles.regularFont
                        currentTypeface.isBold && currentTypeface.isItalic -> TypefaceStyles.boldItalicFont
                        currentTypeface.isBold -> TypefaceStyles.boldFont
                        currentTypeface.isItalic -> TypefaceStyles.italicFont
                        else -> TypefaceStyles.regularFont
                    }
                )
                // Text, link and selection colors are swapped only where they equal the theme
                // primary.
                childView.applyTextWhitelabel()
            }
            else -> { }
        }
    }
}

/**
 * Trimmed string form of the text, e.g. "  abc " gives "abc".
 */
val TextView.textString: String
    get() = text.toString().trim()

/**
 * Sets the font from the current style. Then, when primaryColor(ctx), held in ba, differs from the
 * theme primary, it recolors the text and tints the check mark drawable. The four tint colors
 * follow tintStates: checked and enabled gets ba over the background, unchecked gets the
 * on-surface color at 54%, and both disabled states get it at 38%.
 */
fun android.widget.CheckedTextView.applyCustomFontAndWhitelabel(ctx: Context) {
    val currentTypeface = typeface
    TypefaceStyles.setFont(
        this,
        when {
            currentTypeface == null -> TypefaceStyles.regularFont
            currentTypeface.isBold && currentTypeface.isItalic -> TypefaceStyles.boldItalicFont
            currentTypeface.isBold -> TypefaceStyles.boldFont
            currentTypeface.isItalic -> TypefaceStyles.italicFont
            else -> TypefaceStyles.regularFont
        }
    )

    val themePrimary = themePrimaryColor(ctx)
    val ba = primaryColor(ctx)

    // Equal colors leave nothing to whitelabel; the font above has already been set.
    if (ba == themePrimary)
        return

    applyTextWhitelabel(ctx)

    val activeColor = backgroundColor(ctx)
    val inactiveColor = attributeColor(ctx, R.attr.colorOnSurface, defaultTextColor(ctx))
    TextViewCompat.setCompoundDrawableTintList(this, ColorStateList(tintStates, intArrayOf(MaterialColors.layer(activeColor, ba, 1f), MaterialColors.layer(activeColor, inactiveColor, .54f), MaterialColors.layer(activeColor, inactiveColor, .38f), MaterialColors.layer(activeColor, inactiveColor, .38f))))
}

/**
 * Null when the view's context doesn't lead to a ToolbarActivity.
 */
val View.toolbarActivity: ToolbarActivity?
    get() = context.toolbarActivity

/**
 * Null when no activity is found or the activity isn't a ToolbarActivity.
 */
val Context.toolbarActivity: ToolbarActivity?
    get() = findActivity(this) as? ToolbarActivity

/**
 * Applies the title font when one is set (0 means none), then the message and button styles, then
 * whitelabels the items of a list dialog. showSafely calls it after show(), when the views looked
 * up by id exist.
 */
fun AlertDialog.applyCustomFontAndWhitelabel(fragment: Fragment?) {
    if (TypefaceStyles.titleFont != 0) {
        (findViewById<View>(androidx.appcompat.R.id.alertTitle) as? TextView)?.let { titleTv ->
            TypefaceStyles.setFont(titleTv, TypefaceStyles.titleFont)
        }
    }

    TypefaceStyles.let {
        it.applyToMessage(findViewById<View>(android.R.id.message) as? TextView)
        it.applyToButton(getButton(AlertDialog.BUTTON_POSITIVE))
        it.applyToButton(getButton(AlertDialog.BUTTON_NEUTRAL))
        it.applyToButton(getButton(AlertDialog.BUTTON_NEGATIVE))
    }

    // Prefers a ListView found under the content id, otherwise uses the dialog's own list, which
    // is null for dialogs without items.
    val listView = findViewById<View>(android.R.id.content) as? ListView ?: listView
    listView?.applyWhitelabelToChildren(fragment)
}

/**
 * The lambda returns true so the editor action is reported as handled.
 */
fun TextView.onImeAction(action: () -> Unit) = setOnEditorActionListener(ImeActionListener(this) {
    action()
    true
})

/**
 * Sets the font from the current style, then delegates the colors to applyWhitelabel and returns
 * whether the button tint was replaced.
 */
fun CompoundButton.applyCustomFontAndWhitelabel(ctx : Context = context, tintList: ColorStateList? = buttonTintList, only: ((tintList: ColorStateList) -> Unit)? = null) : Boolean {
    val currentTypeface = typeface
    TypefaceStyles.setFont(
        this,
        when {
            currentTypeface == null -> TypefaceStyles.regularFont
            currentTypeface.isBold && currentTypeface.isItalic -> TypefaceStyles.boldItalicFont
            currentTypeface.isBold -> TypefaceStyles.boldFont
            currentTypeface.isItalic -> TypefaceStyles.italicFont
            else -> TypefaceStyles.regularFont
        }
    )

    return applyWhitelabel(ctx, tintList = tintList, only = only)
}

/**
 * Hides the keyboard and clears focus before running andDo, so andDo sees the field already
 * unfocused.
 */
fun TextView.clearFocusOnImeAction(andDo: (() -> Unit)? = null) = onImeAction {
    hideKeyboard(this)
    clearFocus()
    andDo?.invoke()
}

/**
 * The data Uri comes first, then the EXTRA_STREAM of a share intent; null when neither is set.
 */
val Intent.uri: Uri?
    get() = data ?: getParcelableExtra(Intent.EXTRA_STREAM)

/**
 * Locale.US keeps the result independent of the device's locale.
 */
fun String.upperCaseLocaleIndependent(): String = this.toUpperCase(Locale.US)

/**
 * Applies a neutral theme overlay if the app is whitelabelled.
 *
 * @param dark True if dark mode should be used, false for light, or null to base it on the current theme
 */
fun Context.applyNeutralThemeOverlayIfWhitelabelled(dark: Boolean?): Context {
    // Only whitelabelled builds get the overlay. With dark null, the dark overlay is used unless
    // the light theme is forced. The style is applied to this context's theme in place, with force
    // set to true, and the same context is returned.
    if (whitelabel(this) != null) {
        val useDark = dark ?: (!isLightThemeForced(this) && isDarkTheme(this))
        theme.applyStyle(if (useDark) R.style.AppTheme_NeutralOverlay_Dark else R.style.AppTheme_NeutralOverlay, true)
    }
    return this
}

/**
 * The decor view serves only as the parent for layout params; attachToRoot is false, so the caller
 * adds the view itself.
 */
fun Activity.inflateView(layoutId: Int): View = layoutInflater.inflate(layoutId, this.window.decorView as? ViewGroup, false)

/**
 * Recolors text parts that use the theme primary with primaryColor(ctx), held in ba, keeping each
 * part's alpha, and returns early when the two colors are equal. Text, link and highlight colors
 * change only when their RGB matches the theme primary. Cursor and selection handle drawables are
 * tinted only when textSelectionColors is true, which defaults to isTextSelectable.
 */
fun TextView.applyTextWhitelabel(ctx: Context = context, textSelectionColors: Boolean = isTextSelectable) {
    val themePrimary = themePrimaryColor(ctx)
    val ba = primaryColor(ctx)

    if (ba == themePrimary)
        return

    // isSameRgb ignores alpha, so a theme primary drawn at 60% opacity still matches and is
    // replaced with ba at that same alpha.
    if (themePrimary.isSameRgb(textColors.defaultColor))
        setTextColor(ColorStateList.valueOf(withAlpha(ba, textColors.defaultColor.alpha)))

    if (themePrimary.isSameRgb(linkTextColors.defaultColor))
        setLinkTextColor(withAlpha(ba, linkTextColors.defaultColor.alpha))

    if (textSelectionColors) {
        if (themePrimary.isSameRgb(highlightColor))
            setHighlightColor(withAlpha(ba, highlightColor.alpha))

        // From Android 10 the cursor and handle drawables have public getters and can be tinted
        // directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            textCursorDrawable?.applyWhitelabel(ba)
            textSelectHandle?.applyWhitelabel(ba)
            textSelectHandleLeft?.applyWhitelabel(ba)
            textSelectHandleRight?.applyWhitelabel(ba)
        } else {
            // Before Android 10 the handle and cursor drawables can only be replaced through reflection
            try {
                // The resource ids are read first so fresh drawables can be loaded, tinted and
                // written into the Editor's private fields.
                val textSelectHandleId = TextView::class.java.getDeclaredField("mTextSelectHandleRes").apply { isAccessible = true }.getInt(this)
                val textSelectHandleLeftId = TextView::class.java.getDeclaredField("mTextSelectHandleLeftRes").apply { isAccessible = true }.getInt(this)
                val textSelectHandleRightId = TextView::class.java.getDeclaredField("mTextSelectHandleRightRes").apply { isAccessible = true }.getInt(this)
                val textSelectHandleCursorId = TextView::class.java.getDeclaredField("mCursorDrawableRes").apply { isAccessible = true }.getInt(this)

                val mEditor = TextView::class.java.getDeclaredField("mEditor").apply { isAccessible = true }[this]
                val mEditorClass = mEditor.javaClass

                with(mEditorClass.getDeclaredField("mSelectHandleCenter").apply { isAccessible = true }) {
                    set(mEditor, drawable(ctx, textSelectHandleId).applyWhitelabel(ba))
                }
                with(mEditorClass.getDeclaredField("mSelectHandleLeft").apply { isAccessible = true }) {
                    set(mEditor, drawable(ctx, textSelectHandleLeftId).applyWhitelabel(ba))
                }
                with(mEditorClass.getDeclaredField("mSelectHandleRight").apply { isAccessible = true }) {
                    set(mEditor, drawable(ctx, textSelectHandleRightId).applyWhitelabel(ba))
                }

                // Up to Android 8.1 the cursor is an array of two drawables, so two separately
                // tinted copies are stored.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    with(mEditorClass.getDeclaredField("mCursorDrawable").apply { isAccessible = true }) {
                        set(mEditor, arrayOf(
                            drawable(ctx, textSelectHandleCursorId).applyWhitelabel(ba),
                            drawable(ctx, textSelectHandleCursorId).applyWhitelabel(ba)
                        ))
                    }
                } else {
                    // Android 9 keeps a single cursor drawable
                    try {
                        // A failure here is only logged verbosely, and the handle changes already
                        // made stay in place.
                        with(mEditorClass.getDeclaredField("mDrawableForCursor").apply { isAccessible = true }) {
                            set(mEditor, drawable(ctx, textSelectHandleCursorId).applyWhitelabel(ba))
                        }
                    } catch (e : Throwable) {
                        log(Log.VERBOSE, e)
                    }
                }
            } catch (e: Throwable) {
                // A reflection failure leaves the drawables not yet replaced unchanged and is
                // logged.
                log(Log.ERROR, e)
            }
        }
    }
}

/**
 * Recolors the text and ripple whenever the primary differs from the theme primary. The button
 * tint is replaced only when its checked-enabled color equals the theme primary layered over the
 * background at alphaFactor, and only that case returns true. If only is given, the new list goes
 * to it rather than to buttonTintList, and the disabled checked state gets ba at the disabled
 * alpha instead of its existing color.
 */
fun CompoundButton.applyWhitelabel(ctx : Context = context, alphaFactor : Float = 1f, tintList: ColorStateList? = buttonTintList, only: ((tintList: ColorStateList) -> Unit)? = null) : Boolean {
    val themePrimary = themePrimaryColor(ctx)
    val ba = primaryColor(ctx)

    if (ba == themePrimary)
        return false

    applyTextWhitelabel(ctx)

    // Alpha on a 0–255 scale: 51 in the dark theme, 31 in the light one. Divided by 256 below, 51
    // gives about 0.2.
    val disabledAlpha = if (isDarkTheme(ctx)) 51 else 31

    (background?.mutate() as? RippleDrawable)?.setColor(ColorStateList(rippleStates, intArrayOf(
        withAlpha(ba, 26),
        withAlpha(color(ctx, R.color.iconActive), disabledAlpha)
    )))

    // The comparison uses the same layering as the new color, so a tint that was never the theme
    // primary, or was already whitelabelled, is left alone.
    if (tintList != null && tintList.getColorForState(tintStates[0], tintList.defaultColor).isSameRgb(MaterialColors.layer(backgroundColor(ctx), themePrimary, alphaFactor))) {
        val newTintList = ColorStateList(tintStates, intArrayOf(
            // State enabled & checked
            MaterialColors.layer(backgroundColor(ctx), ba, alphaFactor),

            // State enabled & not checked
            tintList.getColorForState(tintStates[1], tintList.defaultColor),

            // State disabled & checked
            if (only == null) tintList.getColorForState(tintStates[2], tintList.defaultColor) else MaterialColors.layer(backgroundColor(ctx), ba, disabledAlpha / 256f),

            // State disabled & not checked
            tintList.getColorForState(tintStates[3], tintList.defaultColor)
        ))

        if (only != null)
            only(newTintList)
        else
            buttonTintList = newTintList

        return true
    }

    return false
}

/**
 * With layout true, only the enclosing TextInputLayout changes: its hint color always becomes ba,
 * and its box background and stroke change only if they match the theme primary. Otherwise the
 * text colors are whitelabelled now and again in the callback given to onLaidOut with fragment.
 */
fun EditText.applyWhitelabel(fragment: Fragment? = null, layout: Boolean = false) {
    val themePrimary = themePrimaryColor(context)
    val ba = primaryColor(context)

    if (ba == themePrimary)
        return

    if (layout) {
        findTextInputLayout()?.let { inputLayout ->
            inputLayout.setHintTextColor(ColorStateList.valueOf(ba))

            if (themePrimary.isSameRgb(inputLayout.boxBackgroundColor))
                inputLayout.setBoxBackgroundColor(withAlpha(ba, inputLayout.boxBackgroundColor.alpha))

            if (themePrimary.isSameRgb(inputLayout.boxStrokeColor))
                inputLayout.setBoxStrokeColor(withAlpha(ba, inputLayout.boxStrokeColor.alpha))
        }
    } else {
        applyTextWhitelabel(textSelectionColors = true)
        onLaidOutWithFragment(fragment) { applyTextWhitelabel(textSelectionColors = true) }
    }
}

/**
 * True only when the parent path contains the default folder name from fileFrom and, if folderName
 * is given, that name too; a file without a parent gives false.
 */
fun File.isInTempFolder(folderName: String?) = parent?.let {
    it.contains("temp_content_uri_folder")
            && (folderName == null || it.contains(folderName))
} ?: false

/**
 * Locks to the orientation currently shown. The USER_ variants still allow flipping to the reverse
 * landscape or portrait as the user's rotation setting permits.
 */
fun Activity.lockOrientation() {
    val currentOrientation = resources.configuration.orientation
    requestedOrientation = if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
        ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
    else
        ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
}

/**
 * Clamps to 0..max after dropping ASCII minus signs.
 */
fun String.asClampedNumber(max: Int) = clampNumber(0, max, false)

/**
 * @param min - the minimum value that this method can return
 * @param max - the maximum value that this method can return
 */
fun String.clampNumber(min: Int, max: Int, isSigned: Boolean) = (if (isSigned) asSignedNumber() else asNumber())?.let { number ->
    if (min > number || max < number) {
        // A number that is out of range but not below min must be above max, so the result is max.
        // For example, "150" with 0..100 gives 100, and "-5" signed with 0..100 gives 0.
        // Unparsable text stays null.
        if (number >= min) max else min
    } else number
}

/**
 * Clears all six immersive, fullscreen and hide-navigation flags. It then sets either the sticky
 * or the plain immersive flag, plus fullscreen and layout-fullscreen, and adds both navigation
 * flags only when hideNavigation is true. Other system UI flags are kept.
 */
fun Activity.makeImmersive(sticky: Boolean, hideNavigation: Boolean) {
    window.decorView.systemUiVisibility = (window.decorView.systemUiVisibility and (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            ).inv()) or (if (sticky) View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else View.SYSTEM_UI_FLAG_IMMERSIVE) or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or (if (hideNavigation) {
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    } else {
                        0
                    })
}

/**
 * optString returns an empty string for a missing key, so an empty value, a missing key and the
 * literal text "null" all turn into fallback.
 */
fun JSONObject.optStringNull(name: String, fallback: String? = null): String? = optString(name).let {
    if (it.isNotEmpty() && it != "null" && it != JSONObject.NULL.toString()) it else fallback
}

/**
 * Same rule as optStringNull, applied to an array index.
 */
fun JSONArray.optStringNullAt(index: Int, fallback: String? = null): String? = optString(index).let {
    if (it.isNotEmpty() && it != "null" && it != JSONObject.NULL.toString()) it else fallback
}

/**
 * Linear scan that compares each stored value with equals.
 */
fun JSONArray.contains(element: Any?): Boolean = (0 until length()).any { get(it) == element }

/**
 * Uses the fragment's root view as the parent only when it is a ViewGroup; requireActivity throws
 * if the fragment isn't attached.
 */
fun Fragment.inflateView(layoutId: Int): View = requireActivity().layoutInflater.inflate(layoutId, view as? ViewGroup, false)

fun ViewGroup.inflateView(layoutId: Int, attachToRoot: Boolean = false): View = LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)

/**
 * Builds a one-line description of the intent, with each present field written as a key=value
 * part. The separate lambda adds a space before every part except the first. A selector intent is
 * printed recursively inside "sel={...}" up to depth 10; beyond that its toString() is used.
 */
fun Intent.print(depth: Int = 0): String {
    val b = StringBuilder()
    var first = true
    val separate = {
        if (!first)
            b.append(' ')
        first = false
    }

    if (action != null) {
        separate()
        b.append("act=")
        b.append(action)
    }
    if (categories != null) {
        separate()
        b.append("cat=[")
        categories.joinTo(b, ",")
        b.append("]")
    }
    if (data != null) {
        separate()
        b.append("dat=")
        b.append(data)
    }
    if (type != null) {
        separate()
        b.append("typ=")
        b.append(type)
    }
    // identifier exists only from Android Q on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && identifier != null) {
        separate()
        b.append("id=")
        b.append(identifier)
    }
    if (flags != 0) {
        separate()
        b.append("flg=0x")
        // Flags are shown in hex, e.g. 268435456 prints as flg=0x10000000.
        b.append(flags.toHexString())
    }
    if (`package` != null) {
        separate()
        b.append("pkg=")
        b.append(`package`)
    }
    if (component != null) {
        separate()
        b.append("cmp=")
        b.append(component!!.flattenToShortString())
    }
    if (sourceBounds != null) {
        separate()
        b.append("bnds=")
        b.append(sourceBounds!!.toShortString())
    }
    if (clipData != null) {
        separate()
        b.append("clip={")
        b.append(clipData)
        b.append('}')
    }
    if (extras != null) {
        separate()
        b.append(extras)
    }
    if (selector != null) {
        separate()
        b.append("sel={")
        b.append(if (depth < 10) selector!!.print(depth + 1) else selector.toString())
        b.append("}")
    }

    return b.toString()
}

/**
 * Opens the Uri and hands the stream to copyStreamToFile. The expected length comes from
 * DocumentFile, or from the stream's available() count when no DocumentFile is given. If the
 * resolver returns no stream, nothing is copied; otherwise use closes the stream either way.
 */
@Throws(IOException::class)
fun copyUriToFile(uri: Uri, outputFile: File, context: Context, docFile: DocumentFile?) {
    context.contentResolver.openInputStream(uri)?.use { inputStream ->
        copyStreamToFile(inputStream, outputFile, uri, docFile, (docFile?.length() ?: inputStream.available().toLong()))
    }
}

/**
 * Detaches the previous listener, then sets the toolbar's selected state to whether the list can
 * still scroll up, which is true when it isn't at the top. The toolbar is updated only when the
 * main screen is ready and the app bar doesn't lift on scroll by itself.
 */
fun removeScrollListenerAndUpdateToolbar(fragment: Fragment?, recyclerView: RecyclerView?, previousScrollListener: RecyclerView.OnScrollListener?) {
    if (recyclerView != null && previousScrollListener != null) {
        try {
            recyclerView.removeOnScrollListener(previousScrollListener)
        } catch (e : Throwable) {
            log(Log.ERROR, e)
        }

        if (toolbarActivityOf(fragment)?.isMainScreenReady == true && toolbarActivityOf(fragment)?.isAppBarLiftOnScroll == false)
            toolbarActivityOf(fragment)?.setSelectedState(recyclerView.canScrollVertically(-1))
    }
}

/**
 * Skips the copy when the target already has the expected length and the same modification time as
 * docFile, which requires a non-null docFile. Otherwise the target is recreated empty and filled
 * from the stream. The source's modification time is then copied over when known, so a later call
 * for an unchanged source can skip. The stream is not closed here.
 */
@Throws(IOException::class)
fun copyStreamToFile(stream: InputStream, outputFile: File, uri: Uri, docFile: DocumentFile?, length: Long) {
    if (outputFile.exists() && outputFile.length() == length) {
        val lastModified = outputFile.lastModified()

        if (docFile != null && lastModified == docFile.lastModified()) {
            logDebug("Skipped copying $uri to ${outputFile.path}, same file already exists")
            return
        }
    }

    outputFile.apply {
        delete()
        createNewFile()
    }

    outputFile.outputStream().use {
        stream.copyTo(it)
    }

    // DocumentFile.lastModified() returns 0 when the time is unknown, so only positive times are
    // copied.
    if (docFile != null && docFile.lastModified() > 0)
        outputFile.setLastModified(docFile.lastModified())

    logDebug("Copied $uri to ${outputFile.path}")
}

/**
 * Compares the red, green and blue bytes and ignores alpha, e.g. 0x80FF0000 and 0xFFFF0000 match;
 * a null other never matches.
 */
fun Int.isSameRgb(@ColorInt other: Int?) = other != null && (other shr 16) and 0xFF == (this shr 16) and 0xFF && (other shr 8) and 0xFF == (this shr 8) and 0xFF && other and 0xFF == this and 0xFF

/**
 * Deletes this file or folder tree only when it sits in the temporary folder, then tries the
 * parent. File.delete removes a directory only when it's empty, so a parent that still holds other
 * files remains.
 */
fun File.deleteIfInTempFolder(folderName: String? = null) {
    if (isInTempFolder(folderName)) {
        deleteRecursively()

        if (parentFile?.isDirectory == true) {
            try {
                parentFile?.delete()
            } catch (t: Throwable) {
                log(Log.DEBUG, t)
            }
        }
    }
}
