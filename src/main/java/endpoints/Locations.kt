package endpoints

import config.ConfigLoader

/** Where the app fetches a kind of list from, by the host a request for it goes to. */
enum class Locations {
    /** The brand templates, whose list the API hands out page by page */
    TEMPLATES;

    /** The host the list is fetched from, as getEndpointUrl names it ([ConfigLoader.defaultEndpoint] for the API) */
    val slice: String
        get() = when (this) {
            TEMPLATES -> ConfigLoader.defaultEndpoint
        }
}
