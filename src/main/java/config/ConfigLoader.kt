package config

import com.dorderio.app.BuildConfig
import com.dorderio.app.utilities.isDebugBuild
import com.dorderio.app.utilities.isProductionServer
import com.dorderio.app.utilities.isStagingBuild
import common.defaultPrefs
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType
import java.util.concurrent.TimeUnit

/**
 * Where the app's servers are and which build this is: the one place every request takes its hosts
 * from.
 *
 * Every host derives from one base URL: the value of the default-preferences key
 * [ENVIRONMENT_OVERRIDE_KEY] when it is set (a local or QA environment; Settings shows it), else
 * [BuildConfig.BASE_HTTPS_URL]. It is read on each use, so setting it takes effect at once. Under an
 * overridden base the hosts lie under it by path: the site (DEF) is the base itself, the API is
 * `api/`, the PDF worker `pdf/`, the static JSON files `static/`, the stock-media marketplace `mkt/`,
 * stored files `files/` and signed uploads `upload/`; the outside services the app calls by their
 * own address go to their prefixes through [hostInterceptor]. On the production base the
 * production hosts stay as they are.
 *
 * Its callers also name it `ServerConfig`, `ApiConfig`, `ApiHeaders`, `AppConfig`, `Config`,
 * `Endpoints`, `Servers`, `Hosts`, `UrlRules`, `ApiClient`, `Buckets`, `BucketUrls`, `BuildFlags`
 * and `BuildSettings`.
 */
object ConfigLoader {

    /** The default-preferences key whose value, when set, replaces [BuildConfig.BASE_HTTPS_URL]. */
    const val ENVIRONMENT_OVERRIDE_KEY = "prefsKeyEnvironmentOverride"

    /** The static JSON files of the production environment. */
    private const val PRODUCTION_STATIC_URL = "https://static.example/assets/"

    /** The S3 origin behind [PRODUCTION_STATIC_URL], read when the CDN can't be reached. */
    private const val PRODUCTION_STATIC_FALLBACK_URL = "https://s3.amazonaws.com/static.example/assets/"

    /** The brand kit web app (WeBrand) of the production environment. */
    private const val PRODUCTION_WE_BRAND_URL = "https://brandkit.example/"

    // The setting

    /** The override of the base URL (ending in `/`), or null while none is set (or before the app has started). */
    val environmentOverride: String?
        get() = try {
            defaultPrefs().getString(ENVIRONMENT_OVERRIDE_KEY, null)
        } catch (e: IllegalStateException) {
            null
        }?.trim()?.takeIf { it.isNotEmpty() }?.let { if (it.endsWith("/")) it else "$it/" }

    /** True while [ENVIRONMENT_OVERRIDE_KEY] points the app at another environment. */
    val isEnvironmentOverridden: Boolean
        get() = environmentOverride.let { it != null && it != BuildConfig.BASE_HTTPS_URL }

    /** The base URL every host derives from, ending in `/`. */
    val BASE_HTTPS_URL: String
        get() = environmentOverride ?: BuildConfig.BASE_HTTPS_URL

    // The own hosts

    /** The site and sign-in host (DEF): the default base of a request. */
    fun defaultUrl(): String = BASE_HTTPS_URL

    /** The site host; see [defaultUrl]. */
    fun siteUrl(): String = defaultUrl()

    /** The host that checks Basic credentials; see [defaultUrl]. */
    fun authUrl(): String = defaultUrl()

    /** The site host; see [defaultUrl]. */
    val webUrl: String get() = defaultUrl()

    /** The public website, where viewer links of personal designs point; see [defaultUrl]. */
    val websiteUrl: String get() = defaultUrl()

    /** The internal host, whose timeouts count as the app's own; see [defaultUrl]. */
    val internalUrl: String get() = defaultUrl()

    /**
     * The site host as a base for paths that start with `/` (it is [defaultUrl], whose trailing
     * slash the path's leading one doubles, which servers read as one).
     */
    fun baseUrl(): String = defaultUrl()

    /** The API host (`brand/…`, `business/…`): the site's `api/`. */
    fun apiUrl(): String = BASE_HTTPS_URL + "api/"

    /** The API host; see [apiUrl]. */
    val apiUrl: String get() = apiUrl()

    /** The API host; see [apiUrl]. */
    val baseUrl: String get() = apiUrl()

    /** The API host; see [apiUrl]. */
    val apiBaseUrl: String get() = apiUrl()

    /** The API host, where the brand kit and the designs live; see [apiUrl]. */
    val brandApiUrl: String get() = apiUrl()

    /** The API host; see [apiUrl]. */
    fun host(): String = apiUrl()

    /** The API host; see [apiUrl]. */
    val host: String get() = apiUrl()

    /** The API host, read afresh from the setting; see [apiUrl]. */
    fun load(): String = apiUrl()

    /** The API host, the base of the authenticated brand calls; see [apiUrl]. */
    fun getAuthToken(): String = apiUrl()

    /** The API host, the second backend the connectivity check pings; see [apiUrl]. */
    fun secondaryBaseUrl(): String = apiUrl()

    /** The API host; see [apiUrl]. */
    fun value(): String = apiUrl()

    /** The API host; see [apiUrl]. */
    fun get(): String = apiUrl()

    /** The API host as a [Server]. */
    val api: Server get() = Server.API

    /** This configuration, for callers that ask for the current one. */
    val current: ConfigLoader get() = this

    /** This configuration, for callers that ask for the default one. */
    val DEFAULT: ConfigLoader get() = this

    /** This configuration, for callers that reach it through another of its names. */
    val ConfigLoader: ConfigLoader get() = this

    /** The PDF worker service (imports, conversions, merges): the site's `pdf/`. */
    val pdfApiUrl: String get() = BASE_HTTPS_URL + "pdf/"

    /** The PDF worker service; see [pdfApiUrl]. */
    val pdfServiceUrl: String get() = pdfApiUrl

    /** The PDF worker service; see [pdfApiUrl]. */
    val server: String get() = pdfApiUrl

    /** The PDF worker service; see [pdfApiUrl]. */
    val serverUrl: String get() = pdfApiUrl

    /** The stock-media marketplace: the site's `mkt/`. */
    fun marketplaceUrl(): String = BASE_HTTPS_URL + "mkt/"

    /** The CDN of the static JSON files (`config/…`): `https://static.example/assets/`, else the site's `static/`. */
    fun cdnUrl(): String = if (isEnvironmentOverridden) BASE_HTTPS_URL + "static/" else PRODUCTION_STATIC_URL

    /**
     * The S3 origin of [cdnUrl], tried when the CDN can't be reached. It keeps its own address
     * under an overridden base too ([hostInterceptor] maps it), so that it never equals [cdnUrl].
     */
    fun cdnFallbackUrl(): String = PRODUCTION_STATIC_FALLBACK_URL

    /** The CDN; see [cdnUrl]. */
    val cloudFrontUrl: String get() = cdnUrl()

    /** The host of the versioned (cacheable) endpoints; see [cdnUrl]. */
    val appEndpoint: String get() = cdnUrl()

    /** The host of the endpoints that have no versioned copy; see [apiUrl]. */
    val defaultEndpoint: String get() = apiUrl()

    /** The brand kit web app (WeBrand), where business accounts' designs open; the site itself under an overridden base. */
    val weBrandUrl: String get() = if (isEnvironmentOverridden) BASE_HTTPS_URL else PRODUCTION_WE_BRAND_URL

    /** The brand kit web app; see [weBrandUrl]. */
    val WE_BRAND_URL: String get() = weBrandUrl

    /** The site of business accounts (viewer links of company designs); see [weBrandUrl]. */
    val businessUrl: String get() = weBrandUrl

    // Stored files and uploads

    /**
     * The URL formats of the storage buckets, keyed by the last dot-separated part of a bucket name
     * and formatted with the bucket name (`placeholders` takes the placeholder bucket's host). Under
     * an overridden base every bucket is served from the site's `files/`.
     */
    val urlFormats: Map<String, String>
        get() = if (isEnvironmentOverridden) {
            val files = BASE_HTTPS_URL + "files/"
            mapOf("standin" to "$files%s", "virginia" to "$files%s", "singapore" to "$files%s", "placeholders" to files + "placeholders")
        } else mapOf(
            "virginia" to "https://s3.amazonaws.com/%s",
            "singapore" to "https://s3-ap-southeast-1.amazonaws.com/%s",
            "placeholders" to "https://%s"
        )

    /** The bucket URL formats by which template and version images are found; see [urlFormats]. */
    val templates: Map<String, String> get() = urlFormats

    /**
     * The signed-upload targets by region (`virginia`, `singapore`), formatted with the bucket: the
     * part before the last `/` is where the form goes, the last part starts the object key.
     */
    val s3UrlTemplate: Map<String, String>
        get() = if (isEnvironmentOverridden) {
            val upload = BASE_HTTPS_URL + "upload/%s/uploads"
            mapOf("virginia" to upload, "singapore" to upload)
        } else mapOf(
            "virginia" to "https://s3.amazonaws.com/%s/uploads",
            "singapore" to "https://s3-ap-southeast-1.amazonaws.com/%s/uploads"
        )

    /** The bucket that signed uploads go to (the one the upload confirmations name too). */
    fun defaultBucket(): String = "uploads.example"

    // The build and the environment

    /** True in a debug build; see [com.dorderio.app.utilities.isDebugBuild]. */
    val debug: Boolean get() = isDebugBuild

    /** True in a release build. */
    val isRelease: Boolean get() = !isDebugBuild && BuildConfig.BUILD_TYPE == "release"

    /** True in a release build; see [isRelease]. */
    val releaseBuild: Boolean get() = isRelease

    /** True while the app talks to the staging servers: a staging build whose base is not overridden. */
    val isStaging: Boolean get() = isStagingBuild && !isEnvironmentOverridden

    /** True in a build for the QA team. */
    val isQa: Boolean get() = BuildConfig.BUILD_TYPE == "qa"

    /** True while the app talks to the production servers; see [com.dorderio.app.utilities.isProductionServer]. */
    val isProduction: Boolean get() = isProductionServer

    /** True while the app talks to the production servers; see [isProduction]. */
    val productionServer: Boolean get() = isProductionServer

    /** The name of the environment, as the PDF worker and the template buckets take it. */
    val environment: String
        get() = when {
            isProductionServer -> "production"
            isStaging -> "staging"
            isQa -> "qa"
            else -> "dev"
        }

    /** The name of the environment; see [environment]. */
    fun environment(): String = environment

    /** False where the servers' certificates need the app's own host check (staging). */
    val useDefaultHostnames: Boolean get() = !isStagingBuild

    // Timing

    /**
     * How long after re-uploading a file for a URL the server's failure to read it is no longer
     * retried by another upload; within it the user is asked to contact support. Also how long an
     * exported file is reused without a check.
     */
    val reuploadCooldown: Long = TimeUnit.HOURS.toMillis(1)

    /** See [reuploadCooldown]. */
    val cooldownMillis: Long get() = reuploadCooldown

    /** See [reuploadCooldown]. */
    val contactThreshold: Long get() = reuploadCooldown

    /** How long the cached formats of a company stay fresh. */
    val formatsRefreshInterval: Long = TimeUnit.DAYS.toMillis(1)

    /** The media type of the JSON bodies the app sends. */
    val jsonMediaType: MediaType get() = com.dorderio.app.utilities.jsonMediaType

    // Outside hosts

    /**
     * The outside services the app calls by their own address, with the path under the base where
     * they are found while the base is overridden: host, path prefix, prefix under the base.
     */
    private val outsideHosts = listOf(
        Triple("static.example", "/assets/", "static/"),
        Triple("static.appvendor.example", "/assets/", "static/"),
        Triple("s3.amazonaws.com", "/assets.appvendor.example/assets/", "static/"),
        Triple("s3.amazonaws.com", "/static.example/assets/", "static/"),
        Triple("www.googleapis.com", "/", "fonts/"),
        Triple("api.pinterest.com", "/", "pinterest/"),
        Triple("api.instagram.com", "/", "instagram/"),
        Triple("autocomplete.geocoder.ls.hereapi.com", "/", "here/"),
        Triple("www.google.com", "/", "google/"),
        Triple("tools.example", "/", "tools/"),
        Triple("gizmo.example", "/", "tools/"),
        Triple("placeholder-dev.brandkit.example", "/", "placeholder/")
    )

    /**
     * [url] as it is reached: under an overridden base, an outside service's or the production
     * base's address moves under the base (see [outsideHosts]); otherwise [url] itself.
     */
    fun resolve(url: HttpUrl): HttpUrl {
        val base = environmentOverride?.takeIf { isEnvironmentOverridden }?.toHttpUrlOrNull() ?: return url
        val path = url.encodedPath
        val production = BuildConfig.BASE_HTTPS_URL.toHttpUrlOrNull()
        val (pathPrefix, basePrefix) = if (production != null && url.host == production.host && path.startsWith(production.encodedPath))
            production.encodedPath to ""
        else
            outsideHosts.firstOrNull { (host, pathPrefix) -> url.host == host && path.startsWith(pathPrefix) }?.let { it.second to it.third } ?: return url
        return base.newBuilder()
            .encodedPath(base.encodedPath + basePrefix + path.removePrefix(pathPrefix))
            .encodedQuery(url.encodedQuery)
            .build()
    }

    /** Sends each request to [resolve] of its URL: the app's HTTP client carries it. */
    val hostInterceptor = Interceptor { chain ->
        val request = chain.request()
        val url = resolve(request.url)
        chain.proceed(if (url == request.url) request else request.newBuilder().url(url).build())
    }
}
