/*
 * Reports whether a placeholder still holds the captured URL pair, comparing with == so that
 * matching nulls count.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.TemplatePlaceholder

private class ItemMatchChecker(private val item: TemplatePlaceholder, private val url: String?, private val thumbUrl: String?) {
  suspend operator fun invoke(filler: TemplatePlaceholderFiller, value: String) =
    item.url == url && item.thumbUrl == thumbUrl
}
