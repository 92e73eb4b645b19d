package com.dorderio.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's host part (README, "Start"), not a test: it boots the app as Android does (the
 * Application from the manifest, then the launcher intent, or the intent given as
 * `-Dstart.intent=<uri>`, an `intent:` URI or a link to view), with the stand-in server on loopback,
 * follows the activities each screen starts, and writes the last screen's picture and visible texts to
 * `target/start/`. Run: `mvn -B test -Dtest=Start [-Dstart.intent=…] [-Dstart.seconds=…]`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val server = Host.start()
        try {
            val context = RuntimeEnvironment.getApplication()

            val given = System.getProperty("start.intent")?.takeIf { it.isNotBlank() }
            var intent = when {
                given == null -> context.packageManager.getLaunchIntentForPackage(context.packageName)!!
                given.startsWith("intent:") -> Intent.parseUri(given, Intent.URI_INTENT_SCHEME)
                else -> Intent(Intent.ACTION_VIEW, Uri.parse(given))
            }
            val seconds = System.getProperty("start.seconds")?.toIntOrNull() ?: 5
            var activity: Activity? = null
            for (hop in 0 until 8) {
                val info = context.packageManager.resolveActivity(intent.setPackage(context.packageName), 0)
                    ?: error("No activity of the app takes $intent")
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(info.activityInfo.name) as Class<out Activity>
                activity = Robolectric.buildActivity(type, intent.setClassName(context, info.activityInfo.name)).setup().get()
                Host.settle(seconds.toDouble())
                intent = shadowOf(activity).nextStartedActivity ?: shadowOf(context).nextStartedActivity ?: break
                println("start: ${type.simpleName} starts $intent")
            }

            val out = File("target/start").apply { mkdirs() }
            val view = activity!!.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val texts = ArrayList<String>().also { collectTexts(view, it) }
            File(out, "texts.txt").writeText(activity.javaClass.name + "\n" + texts.joinToString("\n") + "\n")
            println("start: ${activity.javaClass.name} on screen; picture and texts in ${out.absolutePath}")
            texts.forEach { println("  $it") }
        } finally {
            server.stop()
        }
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
