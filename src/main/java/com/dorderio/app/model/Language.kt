package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.text.Collator

/**
 * A language of the bundled "languages.json":
 * `[{"code": "pt-BR", "name": "Portuguese (Brazil)", "display_name": "Português (Brasil)", "aliases": ["brazilian"]}, ...]`.
 * The code is what the app and the server store (the user's "language_code").
 */
class Language(
    @SerializedName("code") val code: String = "",
    /** The English name. */
    @SerializedName("name") val name: String = "",
    /** The name in the language itself; falls back to the English name. */
    @SerializedName("display_name") private val nativeName: String? = null,
    /** Other names the picker's search matches. */
    @SerializedName("aliases") val aliases: List<String>? = null
) {
    val displayName: String
        get() = nativeName?.ifEmpty { null } ?: name

    /** The code sent to the server and used for the app locale. */
    val languageCode: String
        get() = code

    /** Identifies the language's row for UI tests. */
    val key: String
        get() = code

    override fun equals(other: Any?) = other is Language && other.code == code

    override fun hashCode() = code.hashCode()

    override fun toString() = code
}

/**
 * Orders languages by their shown name, following the rules of the current locale.
 */
class LanguageComparator : Comparator<Language> {
    private val collator = Collator.getInstance().apply { strength = Collator.PRIMARY }

    override fun compare(first: Language, second: Language) = collator.compare(first.displayName, second.displayName)
}

/**
 * Gson type of the whole "languages.json" list.
 */
class JsonListParser : TypeToken<MutableList<Language>>()
