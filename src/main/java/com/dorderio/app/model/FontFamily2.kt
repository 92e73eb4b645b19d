package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A font family from the Google Fonts catalog, as its web fonts list describes it:
 * `{"family": "Nunito", "category": "sans-serif", "subsets": ["latin", "cyrillic"],
 * "files": {"regular": "https://…", "700italic": "https://…"}}`. Its styles are the variants with
 * their file URLs.
 */
open class FontFamily2(familyName: String) : FontFamily(familyName) {
    @SerializedName("category") var category: String? = null
    /** The scripts the family covers, such as "latin" or "cyrillic". */
    @SerializedName("subsets") var subsets: List<String> = emptyList()
    /** Each variant's font file. */
    @SerializedName("files") var files: Map<String, String> = emptyMap()

    override var styles: Map<String, String>
        get() = files
        set(value) { files = value }

    /** Each variant's font file. */
    val variants: Map<String, String> get() = files

    fun variants(): Map<String, String> = files

    fun name(): String = familyName

    val family: String get() = familyName

    val label: String get() = familyName
}
