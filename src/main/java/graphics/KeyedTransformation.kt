package graphics

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * A Picasso transformation that crops the image to a centred circle (profile pictures, company
 * logos, network and format badges). [key] names the result in Picasso's memory cache, so two
 * requests for the same image with different keys are cached apart.
 */
open class KeyedTransformation(private val key: String) : Transformation {

    override fun key(): String = key

    /** The largest centred circle of [source] on a transparent square; [source] is recycled. */
    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val config = source.config ?: Bitmap.Config.ARGB_8888
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2

        val squared = Bitmap.createBitmap(source, x, y, size, size)
        if (squared != source)
            source.recycle()

        val circle = Bitmap.createBitmap(size, size, config)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val radius = size / 2f
        Canvas(circle).drawCircle(radius, radius, radius, paint)

        squared.recycle()
        return circle
    }
}
