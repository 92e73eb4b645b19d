package config

/**
 * The app's own hosts, each at its place under the base URL of [ConfigLoader]. Its callers also
 * name it `CDN`, and the marketplace `ApiServer`.
 */
enum class Server(private val address: () -> String) {
    /** The site and sign-in host (DEF). */
    SITE(ConfigLoader::defaultUrl),

    /** The API (`brand/…`, `business/…`). */
    API({ ConfigLoader.apiUrl() }),

    /** The PDF worker service. */
    PDF({ ConfigLoader.pdfApiUrl }),

    /** The static JSON files, behind a CDN. */
    STATIC(ConfigLoader::cdnUrl),

    /** The stock-media marketplace. */
    MARKETPLACE(ConfigLoader::marketplaceUrl),

    /** The brand kit web app (WeBrand). */
    WE_BRAND({ ConfigLoader.weBrandUrl });

    /** This host's URL, ending in `/`, read afresh from the setting. */
    fun url(): String = address()

    /** This host's URL; see [url]. */
    val url: String get() = url()

    /** This host's URL; see [url]. */
    fun baseUrl(): String = url()

    /** This host's URL, as it is now; see [url]. */
    fun current(): String = url()

    /** The API host of the environment this host belongs to. */
    fun apiUrl(): String = API.url()

    /** The site of the environment this host belongs to. */
    fun webUrl(): String = SITE.url()

    companion object {
        /** The site host, through which the other hosts of the environment in use are reached. */
        val current: Server get() = SITE

        /** The API host; see [API]. */
        fun apiUrl(): String = API.url()
    }
}
