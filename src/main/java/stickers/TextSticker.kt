package stickers

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.FontSelection
import com.dorderio.app.model.TextSettings
import fonts.FontLibrary
import com.dorderio.app.widget.stickerView.Sticker
import kotlin.math.ceil

/**
 * A text on the sticker canvas: [text] laid out with [settings] (its size, bold, italic,
 * underline, capitals, letter and line spacing, alignment) in [color]. It takes the size the text
 * needs, or the [fixedWidth]×[fixedHeight] it was given.
 */
class TextSticker(
    var settings: TextSettings,
    var text: String,
    color: String? = null,
    private val fixedWidth: Int = 0,
    private val fixedHeight: Int = 0
) : Sticker() {

    /**
     * A text with [settings], or with those of a new text ([defaultSettings]) when it has none, in
     * [color] ("#RRGGBB"; black when null).
     */
    constructor(settings: TextSettings?, text: String, color: String?) : this(settings ?: defaultSettings(), text, color, 0, 0)

    companion object {
        /**
         * The settings of a new text: the first default font family at weight 400, at the editor's
         * default size ([EditorElement.DEFAULT_FONT_SIZE], in sp).
         */
        fun defaultSettings(): TextSettings {
            val family = FontLibrary.defaultFamilies.first()
            val size = Resources.getSystem().displayMetrics.scaledDensity * EditorElement.DEFAULT_FONT_SIZE
            return TextSettings(FontSelection(family, family.variant(400, false)), size)
        }
    }

    val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
        this.color = color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: Color.BLACK
    }

    private var layout: StaticLayout? = null

    init {
        refreshLayout()
    }

    fun setTypeface(typeface: Typeface) {
        paint.typeface = typeface
        refreshLayout()
    }

    /** Lays the text out again, after its text, settings or typeface changed. */
    fun refreshLayout() {
        paint.textSize = settings.textSize.coerceAtLeast(1f)
        paint.isFakeBoldText = settings.bold && paint.typeface?.isBold != true
        paint.textSkewX = if (settings.italic && paint.typeface?.isItalic != true) -0.25f else 0f
        paint.isUnderlineText = settings.underlined
        paint.letterSpacing = settings.letterSpacing
        val shown = if (settings.uppercase) text.uppercase() else text
        val textWidth = if (fixedWidth > 0) fixedWidth
            else shown.split('\n').maxOfOrNull { ceil(paint.measureText(it)).toInt() }?.coerceAtLeast(1) ?: 1
        val alignment = when (settings.alignment) {
            TextSettings.Alignment.center -> Layout.Alignment.ALIGN_CENTER
            TextSettings.Alignment.right -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }
        layout = StaticLayout.Builder.obtain(shown, 0, shown.length, paint, textWidth)
            .setAlignment(alignment)
            .setLineSpacing(0f, settings.lineSpacing.takeIf { it > 0f } ?: 1f)
            .build()
        width = textWidth
        height = if (fixedHeight > 0) fixedHeight else layout?.height ?: 1
    }

    /** [refreshLayout]. */
    fun refresh() = refreshLayout()

    override fun draw(canvas: Canvas) {
        val textLayout = layout ?: return
        canvas.save()
        canvas.concat(matrix)
        paint.alpha = opacity
        textLayout.draw(canvas)
        canvas.restore()
    }

    override fun getAlpha(): Int = opacity

    override fun setAlpha(alpha: Int) {
        opacity = alpha
    }
}
