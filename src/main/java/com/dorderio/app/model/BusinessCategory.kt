package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import java.text.Collator

/**
 * An industry the user's company can belong to, as the industries list gives it:
 * `{"alias": "restaurants", "name": "Restaurants", "children": [ ...sub-industries... ]}`. The alias
 * is what the user details store as "company_industry".
 */
class BusinessCategory(
    @SerializedName("alias") val alias: String? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("children") val children: List<BusinessCategory> = emptyList()
) {
    /** The industry's id; an industry collection is opened as the company with this id. */
    @SerializedName("id") var id: Long? = null

    val key: String? get() = alias

    /** The domain an industry collection is opened under: the alias. */
    val subDomain: String? get() = alias

    /** The industries below this one. */
    val subIndustries: List<BusinessCategory>? get() = children

    /** The name the list gives, before any translation. */
    val defaultName: String? get() = name

    val categories: List<BusinessCategory> get() = children

    /**
     * Readies the category for display: a category the list sent without a name, here and below,
     * gets one made from its alias ("real_estate" → "Real estate").
     */
    fun prepare() {
        if (name.isNullOrEmpty())
            name = alias?.replace('_', ' ')?.replaceFirstChar { it.uppercase() }
        children.forEach { it.prepare() }
    }

    /**
     * The names of the categories above this one, top first, as "Food › Restaurants"; empty when
     * it is a top-level category or not under [categories].
     */
    fun path(categories: List<BusinessCategory>): String =
        pathTo(categories).orEmpty().joinToString(" › ") { it.name.orEmpty() }

    /** The name of the category directly above this one, or null at the top level. */
    fun parentName(categories: List<BusinessCategory>): String? = pathTo(categories)?.lastOrNull()?.name

    private fun pathTo(categories: List<BusinessCategory>): List<BusinessCategory>? {
        for (category in categories) {
            if (category === this || category.alias != null && category.alias == alias)
                return emptyList()
            pathTo(category.children)?.let { return listOf(category) + it }
        }
        return null
    }

    override fun equals(other: Any?) = other is BusinessCategory && other.alias == alias && other.name == name

    override fun hashCode() = alias.hashCode()

    override fun toString() = name ?: alias.orEmpty()

    companion object {
        /** Sorts by name, following the rules of the current language. */
        @JvmField
        val COMPARATOR: Comparator<BusinessCategory> = Comparator { first, second ->
            Collator.getInstance().compare(first.name.orEmpty(), second.name.orEmpty())
        }

        val comparator: Comparator<BusinessCategory> get() = COMPARATOR

        /** The category offered to everyone whose industry is not listed. */
        val DEFAULT = BusinessCategory("other", null)
    }
}
