package config

import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.remoteProducts
import com.dorderio.flyers.R
import resources.appContext

/**
 * What the app says about itself: its names, whom users contact, its legal pages and the products
 * it sells. Its callers also name it `AppInfoProvider`, `AppConstants`, `Constants`, `FlavorApp` and
 * (for these members) `AppConfig`. Web pages are on the site of [ConfigLoader].
 */
object AppInfo {

    /** The app's name, as the launcher shows it. */
    val appName: String get() = appContext.getString(R.string.app_name)

    /** The app's name; see [appName]. */
    fun appName(): String = appName

    /** The app's name; see [appName]. */
    val APP_NAME: String get() = appName

    /** The name of the product the user is signed in to; see [appName]. */
    val PRODUCT: String get() = appName

    /** The app's name as the notifications about its own downloads and uploads show it; see [appName]. */
    val supportTargetAppName: String get() = appName

    /** The app's name, as a notification title; see [appName]. */
    fun title(): String = appName

    /** The name of the brand the account belongs to; see [appName]. */
    val brandName: String get() = appName

    /** The name of the brand the account belongs to; see [appName]. */
    fun brandName(): String = brandName

    /** The app's full name. */
    fun displayName(): String = appContext.getString(R.string.app_name_full)

    /** The address users write to for help. */
    val supportEmail: String get() = appContext.getString(R.string.support_at_app_com)

    /** Whom to contact for help; see [supportEmail]. */
    val supportContact: String get() = supportEmail

    /** Whom to contact for help; see [supportEmail]. */
    fun supportContact(): String = supportEmail

    /** Whom to contact for help; see [supportEmail]. */
    val contactAddress: String get() = supportEmail

    /** Whom to contact for help; see [supportEmail]. */
    fun contactName(): String = supportEmail

    /** Whom to contact for help; see [supportEmail]. */
    fun supportName(): String = supportEmail

    /** Whom to contact for help; see [supportEmail]. */
    fun companyName(): String = supportEmail

    /** This app's help centre, when it has one of its own; none here, so callers use the company's. */
    fun zendeskUrl(): String? = null

    /** The terms of service, on the site. */
    fun termsOfService(): String = ConfigLoader.webUrl + "legal/terms-of-service/?app=1"

    /** The terms of service; see [termsOfService]. */
    val TERMS_OF_SERVICE: String get() = termsOfService()

    /** The privacy policy, on the site. */
    fun privacyPolicy(): String = ConfigLoader.webUrl + "legal/privacy-policy/?app=1"

    /** The privacy policy; see [privacyPolicy]. */
    val PRIVACY_POLICY: String get() = privacyPolicy()

    /** The Shutterstock licence users accept before using its images (unless the server names another). */
    fun shutterstockLicenseUrl(): String = ConfigLoader.webUrl + "legal/shutterstock-license/?app=1"

    /** The Shutterstock licence; see [shutterstockLicenseUrl]. */
    fun licenseUrlDefault(): String = shutterstockLicenseUrl()

    /** Where a web account's plan is managed. */
    val manageAccountUrl: String get() = ConfigLoader.webUrl + "account/?app=1"

    /** Where the plans are offered on the site. */
    fun upgradeUrl(): String = ConfigLoader.webUrl + "upgrade/?app=1"

    /** The languages the app's texts are written in, while the server has named none. */
    val defaultSupportedLanguages: Set<String> = setOf("en")

    /** The languages the app supports while the server has named none; see [defaultSupportedLanguages]. */
    val supportedLanguages: Set<String> get() = defaultSupportedLanguages

    /** The store products of the credit packs, smallest first. */
    val creditProductIds: List<String> = listOf("credits.1.1", "credits.2.1", "credits.3.1")

    /**
     * The store products of the Pro Plus subscription, monthly ones first, as the remote
     * configuration lists them ([remoteProducts]).
     */
    fun productIds(): List<String> =
        remoteProducts("pro_plus_monthly", listOf("com.dorderio.pro.monthly.2")) +
            remoteProducts("pro_plus_annual", listOf("com.dorderio.pro.yearly.2"))

    /**
     * The format ids this build's own app (micro-app flavour) is about, or null for a build that
     * offers every format.
     */
    val allowedDomains: List<String>?
        get() = if (com.dorderio.app.utilities.isAppFlavorSet) com.dorderio.app.utilities.currentMicroApp()?.formatIds?.toList() else null

    /** The format ids of this build's own app; see [allowedDomains]. */
    val brandSizes: List<String>? get() = allowedDomains

    /** The format ids of this build's own app; see [allowedDomains]. */
    val formatKeys: List<String>? get() = allowedDomains

    /** The media types of the file extensions the app reads and uploads (lower case, no dot). */
    val mimeTypes: Map<String, String> = mapOf(
        "pdf" to "application/pdf",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "heic" to "image/heic",
        "svg" to "image/svg+xml",
        "mp4" to "video/mp4",
        "mov" to "video/quicktime",
        "webm" to "video/webm",
        "mp3" to "audio/mpeg",
        "m4a" to "audio/mp4",
        "wav" to "audio/wav",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "ppt" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "ai" to "application/postscript",
        "ttf" to "font/ttf",
        "otf" to "font/otf",
        "zip" to "application/zip",
        "json" to "application/json",
        "txt" to "text/plain"
    )

    /** The signed-upload targets by region; see [ConfigLoader.s3UrlTemplate]. */
    val s3UrlTemplate: Map<String, String> get() = ConfigLoader.s3UrlTemplate

    /** This object, for callers that ask for the current one. */
    val current: AppInfo get() = this

    /** This object; see [current]. */
    val instance: AppInfo get() = this

    /** This object; see [current]. */
    val CURRENT: AppInfo get() = this
}
