package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.normalizeStyle
import com.google.gson.annotations.SerializedName

/**
 * A font family from the Google Fonts catalog, as its web fonts list describes it:
 * `{"family": "Nunito", "category": "sans-serif", "subsets": ["latin", "cyrillic"],
 * "files": {"regular": "https://…", "700italic": "https://…"}}`. Its styles are the variants with
 * their file URLs. A family made for one of its variants (see [forVariant]) has that variant only.
 */
open class FontFamily2(familyName: String) : FontFamily(familyName) {
    @SerializedName("category") var category: String? = null
    /** The scripts the family covers, such as "latin" or "cyrillic". */
    @SerializedName("subsets") var subsets: List<String> = emptyList()
    /** Each variant's font file. */
    @SerializedName("files") var files: Map<String, String> = emptyMap()

    /** The variant this family was made for (see [forVariant]), with whether its label names the family. */
    @Transient private var variantName: String? = null
    @Transient private var labelWithFamily = false

    /** Whether each brand kit holds all of the family's variants, as last worked out; null where unknown. */
    @Transient private var checkedStates: MutableMap<BrandKitContext, Boolean?>? = null

    override var styles: Map<String, String>
        get() = files
        set(value) { files = value }

    /** The names of the variants ("regular", "700italic" …), which also give their font files ([Variants.values]). */
    val variants: Variants get() = Variants(files)

    fun variants(): Map<String, String> = files

    /** Each variant's font file; see [files]. */
    val fileUrls: Map<String, String> get() = files

    /** The scripts the family covers; see [subsets]. */
    val subsetNames: List<String> get() = subsets

    /** The scripts the family covers; see [subsets]. */
    val languages: List<String> get() = subsets

    /** The family's name, or for a family made for one variant, that variant's style (with the family's name before it if asked for). */
    val label: String
        get() = variantName?.let { variant -> if (labelWithFamily) "$familyName ${variant.normalizeStyle()}" else variant.normalizeStyle() } ?: familyName

    /** What the lists show for the family; see [label]. */
    val name: String get() = label

    fun name(): String = familyName

    val family: String get() = familyName

    /**
     * The family with only [variant] of this one, or null when it has no such variant. Its label
     * is the variant's style, after the family's name when [withFamilyName].
     */
    fun forVariant(variant: String, withFamilyName: Boolean): FontFamily2? {
        val file = files[variant] ?: return null
        return FontFamily2(familyName).also {
            it.category = category
            it.subsets = subsets
            it.files = mapOf(variant to file)
            it.variantName = variant
            it.labelWithFamily = withFamilyName
        }
    }

    /** The family with only [variant] of this one; see [forVariant]. */
    fun findVariant(variant: String, withFamilyName: Boolean): FontFamily2? = forVariant(variant, withFamilyName)

    /** Whether the brand kit of [context] holds all of the family's variants, as last worked out; null where unknown. */
    fun checkedState(context: BrandKitContext): Boolean? = checkedStates?.get(context)

    /** Keeps whether the brand kit of [context] holds all of the family's variants (null: unknown). */
    fun setCheckedState(context: BrandKitContext, checked: Boolean?) {
        (checkedStates ?: mutableMapOf<BrandKitContext, Boolean?>().also { checkedStates = it })[context] = checked
    }

    /** Keeps whether the brand kit of [context] holds the family; see [setCheckedState]. */
    fun setSelected(context: BrandKitContext, selected: Boolean) = setCheckedState(context, selected)

    /**
     * The names of a family's variants, in the catalog's order; [values] are their font files.
     */
    class Variants(private val files: Map<String, String>) : AbstractList<String>() {
        private val names = files.keys.toList()

        override val size: Int get() = names.size

        override fun get(index: Int): String = names[index]

        /** The font file of each variant. */
        val values: Collection<String> get() = files.values
    }
}
