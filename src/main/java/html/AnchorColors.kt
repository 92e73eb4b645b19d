package html

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import androidx.core.text.HtmlCompat

/**
 * This HTML text styled: its tags (`<b>`, `<font color>` …) as usual, and each anchor whose target
 * is a colour (`<a href="#FF5722">50% off</a>`) drawn in that colour instead of as a link. Anchors
 * to anything else stay links.
 */
fun String.styleWithColorsDefinedByAnchors(): Spanned {
    val text = SpannableStringBuilder(HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY))
    for (anchor in text.getSpans(0, text.length, URLSpan::class.java)) {
        val color = anchor.url?.takeIf { it.startsWith("#") }
            ?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: continue
        val start = text.getSpanStart(anchor)
        val end = text.getSpanEnd(anchor)
        text.removeSpan(anchor)
        text.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return text
}
