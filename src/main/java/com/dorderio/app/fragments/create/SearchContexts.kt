package com.dorderio.app.fragments.create

// What the filters of the marketplace's specification keys read while SearchOptions works out how
// the marketplace sells what it offers (SearchOptions.findMarketplaceConfig), and what a load of
// the search's needs reports to (SearchOptions.loadItems). Model and collection sets hold names.

/** The free collections: keys of [allFreeModels], neither model nor collection legacy */
internal class PayWithGoogleContext(
    val searchOptions: SearchOptions,
    val allFreeModels: Set<String>,
    val allLegacyModels: Set<String>,
    val allLegacyCollections: Set<String>
)

/** The paid collections: keys of [allPaidModels] outside the [free] and [subscription] collections */
internal class ValidateReceiptContext(
    val searchOptions: SearchOptions,
    val allPaidModels: Set<String>,
    val allLegacyModels: Set<String>,
    val free: Set<String>,
    val subscription: Set<String>,
    val allLegacyCollections: Set<String>
)

/** The subscription collections: keys of [allSubscriptionModels] outside the [free] collections */
internal class SubscriptionContext(
    val searchOptions: SearchOptions,
    val allSubscriptionModels: Set<String>,
    val allLegacyModels: Set<String>,
    val free: Set<String>,
    val allLegacyCollections: Set<String>
)

/**
 * The upsell collections: keys of [allUpsellModels] outside the [subscription] collections; a
 * model all of whose keys are in subscription collections leaves [allUpsellModels].
 */
internal class UpsellContext(
    val searchOptions: SearchOptions,
    val allUpsellModels: MutableSet<String>,
    val allLegacyModels: Set<String>,
    val subscription: Set<String>,
    val allLegacyCollections: Set<String>
)

/**
 * The royalty-free collections of the media [type] searched, and so the rights-managed ones (all
 * but those); the rights-managed filters import it as RightsManagedContext.
 */
internal class RoyaltyFreeContext(
    val searchOptions: SearchOptions,
    val allRoyaltyFreeCollections: Set<String>,
    val allLegacyCollections: Set<String>,
    val allLegacyModels: Set<String>,
    val type: String?
)

/** A load of what a search needs: [callback] hears whether all of it loaded */
internal class SearchLoadContext(val callback: (Boolean) -> Unit)
