@file:JvmName("HtmlTextKt")

package helpers

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import androidx.core.text.HtmlCompat

/** [html] (the tags a `TextView` knows: `<b>`, `<font color>`, `<a href>` …) as styled text. */
fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

/** This HTML (the tags a `TextView` knows) as styled text. */
@JvmName("fromHtmlOf")
fun String.fromHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

/**
 * This HTML as styled text whose links call [onLinkClick] with their address instead of opening it.
 */
@JvmName("fromHtmlOf")
fun String.fromHtml(onLinkClick: (String) -> Unit): Spanned {
    val text = SpannableStringBuilder(fromHtml())

    text.getSpans(0, text.length, URLSpan::class.java).forEach { link ->
        val start = text.getSpanStart(link)
        val end = text.getSpanEnd(link)
        val flags = text.getSpanFlags(link)
        val url = link.url

        text.removeSpan(link)
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onLinkClick(url)
        }, start, end, flags)
    }

    return text
}
