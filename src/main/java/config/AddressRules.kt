package config

import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Address
import com.dorderio.app.utilities.userLocale
import common.DialogFactory

/**
 * The rules the app applies to what it asks and shows: the postal addresses of print orders (which
 * countries have regions, which require one, what their postal codes look like, which tax ids
 * they ask for), the names of the export formats and file types, and the places images come from
 * that have a second address to fall back on. What the app says about itself is in [AppInfo], its
 * hosts in [ConfigLoader].
 */
object AddressRules {

    // region Print addresses

    /** The countries (ISO codes) whose addresses have a region (state, province …) picked from a list. */
    val countriesWithRegions: Set<String> = setOf(
        "US", "CA", "AU", "BR", "MX", "IN", "CN", "JP", "AR", "IT", "ES", "IE", "MY", "ID", "TH"
    )

    /** The countries (ISO codes) whose addresses can't do without a region. */
    val countriesRequiringRegion: Set<String> = setOf("US", "CA", "AU", "BR", "MX", "IN", "CN", "JP", "AR", "MY")

    /** What a postal code looks like in the countries (ISO codes) the print service checks. */
    val countryPostalCodePatterns: Map<String, Regex> = mapOf(
        "US" to Regex("\\d{5}(-\\d{4})?"),
        "CA" to Regex("[A-Za-z]\\d[A-Za-z] ?\\d[A-Za-z]\\d"),
        "GB" to Regex("[A-Za-z]{1,2}\\d[A-Za-z\\d]? ?\\d[A-Za-z]{2}"),
        "DE" to Regex("\\d{5}"),
        "FR" to Regex("\\d{5}"),
        "IT" to Regex("\\d{5}"),
        "ES" to Regex("\\d{5}"),
        "NL" to Regex("\\d{4} ?[A-Za-z]{2}"),
        "BE" to Regex("\\d{4}"),
        "AT" to Regex("\\d{4}"),
        "CH" to Regex("\\d{4}"),
        "AU" to Regex("\\d{4}"),
        "BR" to Regex("\\d{5}-?\\d{3}"),
        "MX" to Regex("\\d{5}"),
        "JP" to Regex("\\d{3}-?\\d{4}"),
        "IN" to Regex("\\d{6}")
    )

    /**
     * The tax ids an order to each country (ISO code) asks for; countries missing here ask for none
     * ([Address.TaxIdConfig]'s defaults).
     */
    val taxIdConfigs: Map<String, Address.TaxIdConfig> = mapOf(
        "BR" to Address.TaxIdConfig(
            federalTaxIdVisible = true,
            federalTaxIdVisibleForBusiness = true,
            businessSwitchVisible = true,
            federalTaxIdHint = "CPF",
            federalTaxIdHintForBusiness = "CNPJ",
            stateTaxIdHint = "Inscrição estadual",
            stateTaxIdVisibleForBusiness = true
        ),
        "MX" to Address.TaxIdConfig(
            federalTaxIdVisible = true,
            federalTaxIdVisibleForBusiness = true,
            federalTaxIdHint = "RFC",
            federalTaxIdHintForBusiness = "RFC"
        ),
        "AR" to Address.TaxIdConfig(
            federalTaxIdVisible = true,
            federalTaxIdVisibleForBusiness = true,
            businessSwitchVisible = true,
            federalTaxIdHint = "DNI",
            federalTaxIdHintForBusiness = "CUIT"
        ),
        "IT" to Address.TaxIdConfig(
            federalTaxIdVisibleForBusiness = true,
            businessSwitchVisible = true,
            federalTaxIdHintForBusiness = "Partita IVA"
        ),
        "ES" to Address.TaxIdConfig(
            federalTaxIdVisible = true,
            federalTaxIdVisibleForBusiness = true,
            businessSwitchVisible = true,
            federalTaxIdHint = "NIF",
            federalTaxIdHintForBusiness = "CIF"
        )
    )

    // endregion

    // region Names

    /** The media types of the file extensions the app reads and writes; see [AppInfo.mimeTypes]. */
    val mimeTypesByExtension: Map<String, String>
        get() = AppInfo.mimeTypes

    // endregion

    // region Image fallbacks

    /**
     * The hosts of the storage buckets the images of templates and designs are served from, by
     * bucket region (see [ConfigLoader.urlFormats]): an image one of them fails to serve is asked
     * for again at its fallback address.
     */
    val hosts: Map<String, String>
        get() = ConfigLoader.urlFormats.mapValues { (_, format) ->
            format.substringAfter("://").substringBefore('/').substringBefore("%s")
        }.filterValues { it.isNotEmpty() }

    /** The same buckets as [hosts], as the start of the URLs they serve. */
    val prefixesForResourceFallbacks: Map<String, String>
        get() = ConfigLoader.urlFormats.mapValues { (_, format) -> format.substringBefore("%s") }
            .filterValues { it.substringAfter("://").isNotEmpty() }

    // endregion

    /** What the app shows about itself to the user. */
    object AppInfoProvider {
        /**
         * The name under which the user knows the part of the app that was stopped (the app
         * itself), as the messages about lost work name it.
         */
        val firebaseMessageQueueName: String
            get() = AppInfo.APP_NAME

        /** The name of the user's language and country, as texts that mention them show it. */
        fun locale(): String = userLocale.displayName

        /**
         * The dialogs that set up the brand-kit placeholders of the user's designs, in the order
         * the setup goes through them.
         */
        fun settings(): List<DialogFactory> = listOf(
            DialogScreen.SETUP_PLACEHOLDERS_COMPANY,
            DialogScreen.SETUP_PLACEHOLDERS_COLORS,
            DialogScreen.SETUP_PLACEHOLDERS_FONTS,
            DialogScreen.SETUP_PLACEHOLDERS_LOGOS,
            DialogScreen.SETUP_PLACEHOLDERS_ICONS,
            DialogScreen.SETUP_PLACEHOLDERS_IMAGES,
            DialogScreen.SETUP_PLACEHOLDERS_BACKGROUNDS,
            DialogScreen.SETUP_PLACEHOLDERS_CONTACT
        )

        /** The format ids this build's own app is about, or null when it offers every format; see [AppInfo.allowedDomains]. */
        fun formatIds(): List<String>? = AppInfo.allowedDomains
    }
}
