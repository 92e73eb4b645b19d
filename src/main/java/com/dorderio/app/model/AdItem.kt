package com.dorderio.app.model

import com.dorderio.app.utilities.App
import com.google.gson.annotations.SerializedName

/**
 * An ad for one of the company's apps (or the upgrade), from the "more apps" configuration:
 * `{"id": "...", "name": "...", "title": "...", "description": "...", "package": "com.…",
 * "package_ios": "...", "logo": "...", "url_background": "...", "url_download": "...",
 * "url_share": "...", "text": "...", "text_cta": "...", "text_review": "...", "link": "..."}`.
 * Ads are shown in lists and on the more apps screen; the id "upgrade" opens the upgrade instead.
 */
class AdItem {
    @SerializedName("id") var id: String? = null
    @SerializedName("name") var name: String? = null
    @SerializedName("title") var title: String? = null
    @SerializedName("description") var description: String? = null
    @SerializedName("package") var package_: String? = null
    @SerializedName("package_ios") var packageIos: String? = null
    @SerializedName("logo") var logo: String? = null
    @SerializedName("image_url") var imageUrl: String? = null
    @SerializedName("url_background") var urlBackground: String? = null
    @SerializedName("url_download") var urlDownload: String? = null
    @SerializedName("url_share") var urlShare: String? = null
    /** The page the ad leads to. */
    @SerializedName("link") var link: String? = null
    @SerializedName("text") var text: String? = null
    @SerializedName("text_cta") var textCta: String? = null
    @SerializedName("text_review") var textReview: String? = null

    val packageName: String? get() = package_

    /** Where a tap on the ad goes. */
    val url: String? get() = link ?: urlDownload

    val ctaText: String? get() = textCta

    /** The kind of ad: "upgrade" for the ad whose id is "upgrade" (it opens the upgrade), else "app". */
    val type: String get() = if (id == "upgrade") "upgrade" else "app"

    /** The app advertised, when it is one the app knows. */
    val app: App? get() = App.values().firstOrNull { it.packageName == package_ }
}
