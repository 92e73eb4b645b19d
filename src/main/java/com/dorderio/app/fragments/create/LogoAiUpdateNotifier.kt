/*
 * When value is true and the placeholder still holds the captured URLs, they are removed from the
 * filler's justCreatedUrls; the manual logo-update event is posted either way.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.Event
import com.dorderio.app.model.TemplatePlaceholder

private class LogoAiUpdateNotifier(private val item: TemplatePlaceholder, private val url: String?, private val thumbUrl: String?) {
  suspend fun updateLogoAndNotify(filler: TemplatePlaceholderFiller, value: Boolean): Unit = with(filler) {
    if (value) {
      // Drop the pending URLs only while the item still points at them
      if (item.url == url && item.thumbUrl == thumbUrl) {
        url?.let { justCreatedUrls.remove(it) }
        thumbUrl?.let { justCreatedUrls.remove(it) }
      }
    }

    // The event id falls back to 0 when eventTarget() is null.
    Event("cmdAiLogoManualUpdate", id = eventTarget()?.hashCode() ?: 0, subList = item).post()
  }
}
