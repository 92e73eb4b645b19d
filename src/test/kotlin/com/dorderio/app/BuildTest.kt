/*
 * Robolectric tests with native graphics for three pieces of the user interface. They check that
 * the character limit watcher turns on a field's counter, that the rounded cutout drawable erases
 * part of its fill, and that every layout file inflates. Each test builds its own views, and they
 * share only a themed context.
 */
package com.dorderio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.dorderio.app.activity.main.CharacterLimitWatcher
import com.dorderio.flyers.R
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.textfield.RoundedCutoutDrawable
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The build joins an AAR's classes and resources, the app's resources, and Kotlin and Java files of the project. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BuildTest {
    /**
     * Material text fields need a Material Components theme, so a bare application context would
     * not do.
     */
    private val context = ContextThemeWrapper(
        RuntimeEnvironment.getApplication(),
        com.google.android.material.R.style.Theme_MaterialComponents_Light
    )

    @Test
    fun counterShowsOnlyOnceTheTextReachesTheLimit() {
        val layout = TextInputLayout(context)
        val text = TextInputEditText(context)
        val name = context.getString(R.string.app_name)
        val watcher = CharacterLimitWatcher(text, layout, name.length)

        // One character short of the limit, the counter stays off. At exactly the limit it turns
        // on, with the limit as its maximum.
        watcher(name.dropLast(1), 0, 0, 1)
        assertFalse(layout.isCounterEnabled)
        watcher(name, 0, 0, 1)
        assertTrue(layout.isCounterEnabled)
        assertEquals(name.length, layout.counterMaxLength)
    }

    @Test
    fun cutoutErasesTheTopThreeQuartersOfTheLabelGap() {
        val drawable = RoundedCutoutDrawable(ShapeAppearanceModel())
        drawable.fillColor = android.content.res.ColorStateList.valueOf(Color.BLACK)
        drawable.setBounds(0, 0, 100, 100)
        // The cutout spans x 20 to 80 and y 0 to 40. The checked pixels lie in its top part, in it
        // at y 35 (past three quarters of 40, which is 30), and left of it.
        drawable.setCutout(20f, 0f, 80f, 40f)
        assertTrue(drawable.hasCutout())

        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        drawable.draw(Canvas(bitmap))
        assertEquals(0, Color.alpha(bitmap.getPixel(50, 10)))
        assertEquals(255, Color.alpha(bitmap.getPixel(50, 35)))
        assertEquals(255, Color.alpha(bitmap.getPixel(10, 10)))
    }

    /** Each of the app's layouts (src/main/res/layout) inflates in the app's theme. */
    @Test
    fun everyLayoutInflates() {
        val themed = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        // Layout names are the file names without their extension, turned into ids by reading the
        // R.layout field of that name.
        val layouts = File("src/main/res/layout").list()!!.map { it.substringBefore('.') }
        val failed = layouts.mapNotNull { name ->
            runCatching { LayoutInflater.from(themed).inflate(R.layout::class.java.getField(name).getInt(null), FrameLayout(themed), true) }
                .exceptionOrNull()?.let { "$name: ${generateSequence(it) { e -> e.cause }.last()}" }
        }
        // A floor on the count keeps an empty or misplaced directory listing from passing with no
        // failures.
        assertTrue(layouts.size > 200)
        assertEquals(emptyList<String>(), failed)
    }
}
