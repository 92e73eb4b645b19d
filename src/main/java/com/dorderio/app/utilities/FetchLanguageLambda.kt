/*
 * Runs in an Anko async block: reads languages.json from the assets, optionally keeps only the
 * codes stored in preferences, and passes the language matching code to the callback on the UI
 * thread. If the context is gone, reading fails or nothing matches, the callback never runs.
 */
package com.dorderio.app.utilities

import android.content.Context
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import org.jetbrains.anko.uiThread
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.app.model.JsonListParser
import com.dorderio.app.model.Language
import common.defaultPrefs as prefs
import logging.logException
import config.AppInfo as LanguageDefaults
import streams.readStream

class FetchLanguageLambda(private val supportedOnWeb: Boolean, private val code: String, private val callback: Language.() -> Unit) : (AsyncContext<Context>) -> Unit {
    override fun invoke(receiver: AsyncContext<Context>) {
        val supportedLanguages = receiver.ref.get()?.let { context ->
            try {
                context.assets?.open("languages.json")?.let { stream ->
                    (stream.readStream().deserializeWithDefaults(JsonListParser())!! as MutableList<Language>).also {
                        if (supportedOnWeb) {
                            val supportedCodes = prefs().getStringSet("prefsKeySupportedLanguages", LanguageDefaults.supportedLanguages)!!
                            it.retainAll { language -> language.code in supportedCodes }
                        }
                    }
                }
            } catch (t: Throwable) {
                logException(t)
                null
            }
        }

        // The match ignores case, so code "EN" finds a language with code "en", while the
        // retainAll filter above compares codes exactly.
        supportedLanguages?.firstOrNull { it.code.equals(code, true) }?.let { language ->
            receiver.uiThread {
                language.callback()
            }
        }
    }
}
