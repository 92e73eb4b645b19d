package com.dorderio.app.model

/**
 * A row of the home screen: its kind and, for a templates row, what the templates are filtered by
 * (a company, a collection, a layout format) and the title shown above them.
 */
class HomeSection(
    val type: HomeSectionType,
    val title: String? = null,
    val companyDomain: String? = null,
    val companyId: Long? = null,
    /** The key of the collection or format the row shows. */
    val key: String? = null,
    /** The id of the collection the row shows. */
    val campaignId: Long? = null,
    /** A featured row shows larger previews. */
    val featured: Boolean = false,
    /** A row of the business (workspace) collection. */
    val business: Boolean = false,
    /** Shows the automated designs newest last. */
    val reverseOrder: Boolean = false,
    val layoutFormatId: String? = null
) {
    /** The collection the row shows, once the screen has loaded it. */
    @set:JvmName("assignCampaign")
    var campaign: Format? = null

    /** The id of the collection the row is set to show, or null for all the company's collections (the same as [campaignId]). */
    val selectedId: Long? get() = campaignId

    /** The id of the collection to pick among the company's collections (the same as [campaignId]). */
    val selectedFormatId: Long? get() = campaignId

    /** The company the row shows, by the name it is known by on the server (its domain). */
    val companyName: String? get() = companyDomain

    /** Sets the loaded collection the row shows; see [campaign]. */
    fun setCampaign(campaign: Format?) {
        this.campaign = campaign
    }

    /** Set when the row's automated designs have just been created. */
    var created: Boolean = false

    /** Set while the title shows a temporary text, such as "Successfully created". */
    var showsTemporaryTitle: Boolean = false

    fun copy(): HomeSection =
        HomeSection(type, title, companyDomain, companyId, key, campaignId, featured, business, reverseOrder, layoutFormatId).also {
            it.campaign = campaign
            it.created = created
            it.showsTemporaryTitle = showsTemporaryTitle
        }

    override fun equals(other: Any?) = other is HomeSection && other.type == type && other.title == title &&
        other.companyDomain == companyDomain && other.companyId == companyId && other.key == key &&
        other.campaignId == campaignId && other.featured == featured && other.business == business &&
        other.reverseOrder == reverseOrder && other.layoutFormatId == layoutFormatId

    override fun hashCode() = listOf(type, title, companyId, key, campaignId, layoutFormatId).hashCode()
}
