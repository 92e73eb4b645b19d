package o

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.dorderio.app.activity.main.WebViewAppBridgeDesignGetAsJsonAndDo1
import com.dorderio.app.activity.main.WebViewAppBridgeEvaluateAndDoTryCatchAll11
import com.dorderio.app.activity.main.WebViewAppBridgeGetRestrictions1
import com.dorderio.app.activity.main.WebViewAppBridgeGetRestrictions2
import logging.Logger2 as Logger
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap

/**
 * Answers the web editor's script API (`AppBridge.<module>.<method>(…)`) for a WebView whose editor
 * page isn't there to answer it (not loaded yet, or not available at all), so that every call of
 * the app's side of the bridge still reaches the design it is meant for.
 */
interface ScriptHost {
    /**
     * Runs [script] and returns its result as evaluateJavascript gives it: JSON text (a string
     * quoted, `null` for none). Throws when a call of the script fails.
     */
    fun evaluate(script: String): String
}

/**
 * The app's side of the JavaScript bridge of the web editor. The editor page exposes the object
 * `AppBridge` with the modules `editor`, `design`, `project`, `history`, `printing` and
 * `animation`; each call here is a script calling one of them. Scripts go to the editor page once
 * it has announced itself ([markPageReady]) and to the WebView's [ScriptHost] until then.
 */
object AppBridge {
    private val hosts = WeakHashMap<WebView, ScriptHost>()
    private val readyPages: MutableSet<WebView> = Collections.newSetFromMap(WeakHashMap())
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Lets [host] answer the scripts for [webView] while its editor page isn't ready. */
    fun attach(webView: WebView, host: ScriptHost) = synchronized(hosts) {
        hosts[webView] = host
    }

    /** Forgets [webView]'s host and page, when the editor goes away. */
    fun detach(webView: WebView) = synchronized(hosts) {
        hosts.remove(webView)
        readyPages.remove(webView)
    }

    /** The editor page in [webView] has loaded and announced itself: its scripts go to the page from now on. */
    fun markPageReady(webView: WebView) = synchronized(hosts) {
        readyPages += webView
    }

    /** Whether scripts for [webView] go to its editor page. */
    fun isPageReady(webView: WebView): Boolean = synchronized(hosts) { webView in readyPages }

    /**
     * Runs [script] in [webView] and hands its result to [onResult] on the main thread; a failing
     * script goes to [onError] instead.
     */
    fun evaluate(webView: WebView, script: String, onError: ((Throwable) -> Unit)? = null, onResult: ((String) -> Unit)? = null) {
        val run = Runnable {
            val host = synchronized(hosts) { if (webView in readyPages) null else hosts[webView] }
            if (host == null) {
                webView.evaluateJavascript(script) { result -> onResult?.invoke(result ?: "null") }
            } else {
                val result = try {
                    host.evaluate(script)
                } catch (e: Throwable) {
                    Logger.w("Editor script failed: $script: $e")
                    onError?.invoke(e)
                    return@Runnable
                }
                onResult?.invoke(result)
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else mainHandler.post(run)
    }

    /** Runs [callbacks]' script; a failure of its success handler goes to its error handler. */
    fun evaluateAndDo(webView: WebView, callbacks: Evaluate.Callbacks) {
        evaluate(webView, callbacks.script, { callbacks.onError(it) }) { result ->
            WebViewAppBridgeEvaluateAndDoTryCatchAll11(callbacks, result).invoke()
        }
    }

    /** Runs the script [js] in [webView], without waiting for its result. */
    fun executeJs(webView: WebView, js: String) = evaluate(webView, js)

    /** Calls [action] of [module] with the arguments [args], each a JavaScript value (see [jsArgument]). */
    fun callModuleAction(webView: WebView, module: String, action: String, vararg args: String?) =
        executeJs(webView, script(module, "call", action, *args))

    /** Calls [action] of [module] with [params]; the same as [callModuleAction]. */
    fun callFunction(webView: WebView, module: String, action: String, params: String) =
        callModuleAction(webView, module, action, params)

    /** Calls the editor's [action] with [param], such as `select` with an element id. */
    fun callFunction(webView: WebView, action: String, param: String) = callModuleAction(webView, "editor", action, param)

    /** Calls the editor's [action] without parameters. */
    fun callAction(webView: WebView, action: String) = callModuleAction(webView, "editor", action)

    /** Calls the editor's [action] with [param]. */
    fun callActionWithParam(webView: WebView, action: String, param: String) = callModuleAction(webView, "editor", action, param)

    /** Runs the editor command [command] (`delete`, `explode`, `undo` …) on the selection. */
    fun executeCommand(webView: WebView, command: String) = callAction(webView, command)

    /** Triggers the editor event [event], such as `deselect_all`. */
    fun triggerEvent(webView: WebView, event: String) = executeJs(webView, "AppBridge.editor.trigger(${jsArgument(event)});")

    /** Sets [target] (an element id, `background` or `template`) to [params], a JavaScript object. */
    fun setProperty(webView: WebView, target: String, params: String) = webView.callJs(target, params)

    /** The element [id] as the editor describes it (JSON text) to [onJson], or a failure to [onError]. */
    fun getDesign(webView: WebView, id: String, onError: (Throwable) -> Unit, onJson: (String) -> Unit) =
        evaluate(webView, script("design", "get", null, id), onError, onJson)

    /** The element [param] as a JSON object to [action]; null when the editor's answer isn't one. */
    fun designGetAsJsonAndDo(webView: WebView, param: String, action: (JSONObject?) -> Unit) {
        val onJson = WebViewAppBridgeDesignGetAsJsonAndDo1(action, param)
        evaluate(webView, script("design", "get", null, param), { action(null) }) { onJson.invoke(it) }
    }

    /** The restrictions the editor applies to the design, to [callback]; a failure is dropped. */
    fun getRestrictions(webView: WebView, callback: (JSONObject?) -> Unit) {
        val onResult = WebViewAppBridgeGetRestrictions2(callback)
        evaluate(webView, script("editor", "call", "get_restrictions"), { WebViewAppBridgeGetRestrictions1.invoke(it) }) { onResult.invoke(it) }
    }

    /**
     * The script calling [method] of [module]: `AppBridge.design.set('background', {...});`. For a
     * `call`, [action] is its first argument.
     */
    fun script(module: String, method: String, action: String?, vararg args: String?): String =
        (listOfNotNull(action?.let { jsArgument(it) }) + args.filterNotNull().map { jsArgument(it) })
            .joinToString(", ", "AppBridge.$module.$method(", ");")

    /**
     * [value] as a JavaScript value: objects, arrays, quoted strings, numbers, booleans and null as
     * they are, any other text as a string literal.
     */
    fun jsArgument(value: String): String {
        val trimmed = value.trim()
        return when {
            trimmed.isEmpty() -> "''"
            trimmed.first() in "{['\"" -> trimmed
            trimmed == "true" || trimmed == "false" || trimmed == "null" -> trimmed
            trimmed.toDoubleOrNull() != null -> trimmed
            else -> JSONObject.quote(value)
        }
    }
}

/**
 * A script to run in the editor with what to do with its result: the result goes to [onSuccess]
 * and a failure (of the script, or of [onSuccess]) to [onError].
 */
object Evaluate {
    class Callbacks(val script: String, private val success: (String) -> Unit, private val error: (Throwable) -> Unit) {
        fun onSuccess(result: String) = success(result)

        fun onError(t: Throwable) = error(t)
    }
}

/** Runs the script [js] in the editor, without waiting for its result. */
fun WebView.runJs(js: String) = AppBridge.executeJs(this, js)

/**
 * Sends the editor the command [first] with [second]: `select` and an element id, an element id
 * and `delete`, `zoom` and `fit`.
 */
fun WebView.sendCommand(first: String, second: String) = AppBridge.callModuleAction(this, "editor", first, second)

/** Sets [target] (an element id or `background`) to [params], a JavaScript object such as an image source. */
fun WebView.callJs(target: String, params: String) = AppBridge.executeJs(this, AppBridge.script("design", "set", null, target, params))

/** The difference of the history versions [first] and [second] (the current version number for `history`, `current`). */
fun WebView.compareVersions(first: String, second: String, onError: (Throwable) -> Unit, onResult: (String) -> Unit) =
    AppBridge.evaluate(this, AppBridge.script("history", "call", "compare", first, second), onError, onResult)

/** Adds an element of [type] (`text`, `image`, `vector` …) with [params]; its id (quoted) goes to [onSuccess]. */
fun WebView.sendWithCallbacks(type: String, params: String, onError: (Throwable) -> Unit, onSuccess: (String) -> Unit) =
    AppBridge.evaluate(this, AppBridge.script("design", "add", null, type, params), onError, onSuccess)

/** Adds an element of [type] with [params]; see [sendWithCallbacks]. */
fun WebView.callJsFunction(type: String, params: String, onSuccess: (String) -> Unit, onError: (Throwable) -> Unit) =
    sendWithCallbacks(type, params, onError, onSuccess)

/** Sends the editor the command [action] with [param]; see [sendCommand]. */
fun WebView.callJsFunction(action: String, param: String) = sendCommand(action, param)
