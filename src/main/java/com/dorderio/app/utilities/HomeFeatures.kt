package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Company
import org.json.JSONObject

// What the home and template screens offer, as the remote configuration (`home`, `templates`,
// `features`) and the user's company decide it. A flag the configuration does not name keeps the
// default written here.

/** The `home` object of the remote configuration */
private val homeConfig: JSONObject?
    get() = Dorderio.appConfig?.optJSONObject("home")

/** The `templates` object of the remote configuration */
private val templatesConfig: JSONObject?
    get() = Dorderio.appConfig?.optJSONObject("templates")

/** True when the remote configuration's `features` object leaves [feature] on ([default] when it says nothing). */
private fun configFeature(feature: String, default: Boolean): Boolean =
    Dorderio.appConfig?.optJSONObject("features")?.optBoolean(feature, default) ?: default

/** True when template previews on the home screen play their animation (`home.animated_previews`). */
fun animatedPreviewsEnabled(): Boolean = homeConfig?.optBoolean("animated_previews", true) ?: true

/** True when the home screen shows its redesigned sections (`home.redesigned`). */
fun isRedesignedHome(): Boolean = homeConfig?.optBoolean("redesigned", false) ?: false

/**
 * True when the home screen lists only the featured collections until "show all" is chosen
 * (`home.simplified`); never in a company of the user's own, whose collections all count.
 */
fun isSimplifiedHome(): Boolean = !isCustomCompany && (homeConfig?.optBoolean("simplified", false) ?: false)

/** True when "show all" lists the public templates of the app rather than the company's (`templates.prefer_public`). */
fun prefersPublicTemplates(): Boolean = !isCustomCompany && (templatesConfig?.optBoolean("prefer_public", false) ?: false)

/** True when collections are listed featured first (`templates.sort_by_popularity`). */
fun sortsByPopularity(): Boolean = templatesConfig?.optBoolean("sort_by_popularity", false) ?: false

/**
 * True when the template screens may list the collections of the business workspaces
 * (`templates.business_workspaces`); the app's flavours without printable formats don't have them.
 */
val businessWorkspacesEnabled: Boolean
    get() = currentMicroApp()?.hasPrintableFormats != false &&
        templatesConfig?.optBoolean("business_workspaces", true) ?: true

/** True when this build offers the PDF editor among the home screen's apps (`features.pdf_editor`). */
fun pdfEditorEnabled(): Boolean = !isPdfFlavor && configFeature("pdf_editor", true)

/** True when this build offers digital business cards (`features.digital_card`). */
fun digitalCardEnabled(): Boolean = !isPdfFlavor && configFeature("digital_card", true)

/** True when this build offers removing an image's background (`features.background_removal`). */
fun backgroundRemovalEnabled(): Boolean = !isPdfFlavor && configFeature("background_removal", true)

/** True when this build offers the video editor (`features.video_editor`). */
fun videoEditorEnabled(): Boolean = !isPdfFlavor && configFeature("video_editor", true)

/** True when this build offers converting files to and from PDF (`features.file_conversion`). */
fun fileConversionEnabled(): Boolean = configFeature("file_conversion", true)

/**
 * True when the user works in a company of their own or one of its shared workspaces, whose
 * template collections are the company's campaigns rather than the app's public templates.
 */
fun usesCampaigns(): Boolean = isCustomCompany || isWorkspaceMember()

/**
 * True when the signed-in user's membership limits what they may do: they work in a company of
 * their own ([isCustomCompany]), the membership sets permissions and the user is not an admin of
 * that company. Members of the app's own company are not limited.
 */
fun isLimitedUser(): Boolean = isCustomCompany && memberPermissions.length() > 0 && !isCompanyAdmin

/**
 * True when a refresh from the network would be wasted: the screen's [activity] is gone or
 * finishing.
 */
fun shouldSkipRefresh(activity: Activity?): Boolean =
    activity == null || activity.isFinishing || activity.isDestroyed

/** The company the user works in; see [activeCompany]. */
fun userCompany(): Company = activeCompany

/**
 * The company whose shared workspace the user works in: the first parent company of the active
 * company (`parent_companies`) among the user's companies; the active company when it has none.
 */
fun workspaceCompany(): Company {
    val parents = companyJson(activeCompany.id)?.optJSONArray("parent_companies")
    if (parents != null) {
        val companies = userCompanies
        for (i in 0 until parents.length()) {
            companies.firstOrNull { it.id == parents.optLong(i) }?.let { return it }
        }
    }
    return activeCompany
}

/** The kinds of the settings the signed-in user has stored with their details ("paper_measure_unit" …) */
fun userPreferenceKeys(): Set<String> = storedUserDetails.keys

/**
 * True when the create screens offer the formats of this build only, not the search through all
 * templates: a micro-app's own build, unless its configuration features the whole catalogue
 * ([isProFeatured]).
 */
fun isFormatsOnlyMode(): Boolean = isMicroApp && !isProFeatured

/** True when the user may open every template of the catalogue: they hold pro ([hasProAccess]). */
fun hasAllTemplates(): Boolean = hasProAccess

/**
 * True when a micro-app features the whole catalogue of formats and templates behind its "show
 * all" (the remote configuration's `formats.pro_featured`); false when the configuration says
 * nothing. What the catalogue holds stays behind its own plan checks.
 */
val isProFeatured: Boolean
    get() = Dorderio.appConfig?.optJSONObject("formats")?.optBoolean("pro_featured", false) == true

/**
 * True when the template placeholders offer a logo made for the company by the AI logo maker
 * (the remote configuration's `features.ai_logo`; off when it says nothing).
 */
val isAiLogoEnabled: Boolean
    get() = configFeature("ai_logo", false)

/** The `formats` object of the remote configuration */
private val formatsConfig: JSONObject?
    get() = Dorderio.appConfig?.optJSONObject("formats")

/**
 * True when the user may choose and order the formats of the create screen (its settings tab,
 * `formats.customizable`); a micro-app's configuration may keep its own formats fixed.
 */
val canCustomizeFormats: Boolean
    get() = formatsConfig?.optBoolean("customizable", true) ?: true

/**
 * True when a micro-app offers only its own formats outside "show all" (`formats.restricted`,
 * which a micro-app's build does when the configuration says nothing).
 */
val restrictsFormats: Boolean
    get() = formatsConfig?.optBoolean("restricted", isMicroApp) ?: isMicroApp

/**
 * True when the create screen offers a tab of formats chosen for the signed-in user
 * (`formats.personalized`; off when the configuration says nothing).
 */
val isPersonalizable: Boolean
    get() = isLoggedIn && formatsConfig?.optBoolean("personalized", false) == true

/** True when the create screen lists the printable formats as a section of their own: this app offers prints ([isPrintEnabled]). */
val isPreprintAvailable: Boolean
    get() = isPrintEnabled
