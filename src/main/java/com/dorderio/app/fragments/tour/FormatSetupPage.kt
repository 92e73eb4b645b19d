/*
 * Shows a page of selectable format circles built from a list of FormatEntry read from the "item"
 * argument, and keeps the picks in enabledFormats. onCreate fills that map from saved state or,
 * failing that, from each entry's selected flag. initContent places one circle per entry that has
 * a matching cached format, and taps toggle the map. The picks reach Cache.formats only when a
 * cmdCommitFormatConfiguration event arrives. A cmdRequestEnabledFormatsCount event is answered
 * with a count event.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.widget.Circles
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.inflateView as inflateViewWithDefaults
import com.dorderio.core.util.loadUrl
import com.dorderio.core.util.onLaidOut as onLaidOutWithFragment
import com.dorderio.core.util.failure as withFailureResource
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import graphics.KeyedTransformation
import ui.tintedOrNull
import kotlinx.android.synthetic.main.fragment_format_setup_page.container
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.FormatEntry
import org.jetbrains.anko.uiThread
import ui.getTintedDrawable
import resources.themeColor
import kotlin.math.sqrt

class FormatSetupPage : ScreenFragment(), Circles {

    /**
     * Subclassing TypeToken keeps the generic List<FormatEntry> type at runtime, so the "item"
     * argument can be read back as a typed list.
     */
    class FormatConfigListType : TypeToken<List<FormatEntry>>()

    override val screen = Screen.FORMAT_SETUP_PAGE

    private val circles = mutableListOf<Circles.Circle>()
    override val placedCircles get() = circles

    lateinit var configuration: List<FormatEntry>

    /**
     * Keys are format keys, entry names and aliases. A missing key counts as unselected because
     * every read compares with == true.
     */
    private val enabledFormats = mutableMapOf<String, Boolean>()

    override val layoutId: Int get() = R.layout.fragment_format_setup_page

    override fun initContent(savedInstanceState: Bundle?) {
        container.removeAllViews()

        container.onLaidOutWithFragment(this) {
            // When every group has size 1, the page works in single-choice mode, and every circle
            // gets the same size because 2.0 is used in place of the group size.
            val onlyOneFormatInEachGroup = configuration.all { it.size == 1 }
            for (formatConfig in configuration) {
                // The first cached format whose key equals the entry name or one of its names is
                // used. An entry with no match gets no circle.
                val format = Cache.formats.asSequence().find { it.key == formatConfig.name || it.key in (formatConfig.names ?: emptyList()) } ?: continue
                // Example: a group of size 4 on a normal screen gives sqrt(4) / 4.5 ≈ 0.444. In
                // single-choice mode every circle gets sqrt(2) / 4.5 ≈ 0.314.
                val slot = getRandomAdjacentCircle(sqrt(if (onlyOneFormatInEachGroup) 2.0 else formatConfig.size.toDouble()) / if (isLargeScreen) 6.0 else 4.5)

                val vg = inflateViewWithDefaults(this, R.layout.item_format_circle)
                slot.applyLayout(vg.layoutParams as ViewGroup.MarginLayoutParams)

                val selectorLayoutParams = vg.findViewById<View>(R.id.vSelector).layoutParams
                // The selector is a square whose side is the slot radius times SQRT_2, truncated
                // to an Int.
                selectorLayoutParams.height = (slot.radius * Circles.constants.SQRT_2).toInt()
                selectorLayoutParams.width = selectorLayoutParams.height

                val tvName = vg.findViewById<TextView>(R.id.tvName)
                val name = format.title
                // Each word gets its own line, so "Big Summer Sale" has 2 spaces and gives 3
                // lines.
                tvName.maxLines = name.count { it == ' ' } + 1
                tvName.text = format.title.replace(' ', '\n')

                val imageUrl = if (format is CachedAccount)
                    format.imageUrl
                else
                    format.json.firstOrNull()?.imageUrl
                val ivImage = vg.findViewById<ImageView>(R.id.ivImage)
                val requestCreator = imageUrl.loadUrl()
                        .fit()
                        .centerCrop()

                // Falls back to the plain accent circle when no theme tinted drawable is available
                context?.themeColor?.let { color ->
                    context.getTintedDrawable(R.drawable.circle_accent).tintedOrNull(color)
                }?.let { requestCreator.error(it) } ?: requestCreator.withFailureResource(R.drawable.circle_accent)

                // The transformation key includes the format key, so each format's image is
                // transformed under its own key.
                requestCreator
                        .transform(KeyedTransformation("format_${format.key}"))
                        .into(ivImage)

                val vOverlay = vg.findViewById<View>(R.id.vOverlay)
                val vOverlaySelected = vg.findViewById<View>(R.id.vOverlaySelected)
                // The overlays start from the current map, so restored or preselected formats
                // appear selected.
                val selected = enabledFormats[format.key] == true

                vOverlay.alpha = if (selected) 0f else 0.9f
                vOverlaySelected.alpha = if (selected) 0.5f else 0f

                vg.setOnClickListener {
                    val wasSelected = enabledFormats[format.key] == true
                    val isSelected = !wasSelected

                    // In single-choice mode, selecting clears every pick and resets the overlays
                    // of all circles in the container before the new one is applied. Deselecting
                    // skips this step.
                    if (isSelected && onlyOneFormatInEachGroup) {
                        enabledFormats.clear()
                        for (i in 0 until childCount) {
                            val child = getChildAt(i)
                            child.findViewById<View>(R.id.vOverlay).alpha = 0.9f
                            child.findViewById<View>(R.id.vOverlaySelected).alpha = 0f
                        }
                    }

                    // The new state is copied to the name and all names of every entry matching
                    // this format, so commit and count see the whole group.
                    configuration.filter { it.name == format.key || it.names?.contains(format.key) == true }.forEach { fEntry ->
                        enabledFormats[fEntry.name] = isSelected
                        fEntry.names?.forEach { enabledFormats[it] = isSelected }
                    }

                    enabledFormats[format.key] = isSelected

                    vOverlay.alpha = if (isSelected) 0f else 0.9f
                    vOverlaySelected.alpha = if (isSelected) 0.5f else 0f
                }

                container.addView(vg)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments, the configuration is empty and the page shows no circles.
        configuration = arguments?.getDeserialized("item", FormatConfigListType()) ?: emptyList()

        savedInstanceState?.getStringArrayList("enabled_formats")?.let {
            for (s in it)
                enabledFormats[s] = true
            // Restored state replaces the defaults. Only selected keys were saved, so every other
            // key stays absent.
            return
        }

        for (formatConfig in configuration) {
            val selected = formatConfig.selected
            enabledFormats[formatConfig.name] = selected
            formatConfig.names?.forEach { enabledFormats[it] = selected }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only keys with a true value are saved.
        outState.putStringArrayList("enabled_formats", ArrayList(enabledFormats.filter { it.value }.map { it.key }))
    }

    fun onEventMainThread(event: Event) {
        if (event.key == "cmdRequestEnabledFormatsCount") {
            doAsync {
                // The count is of configuration entries with at least one enabled matching cached
                // format, not of enabled formats.
                val count = configuration.count { formatConfig ->
                    Cache.formats.asSequence().find { (it.key == formatConfig.name || it.key in (formatConfig.names ?: emptyList())) && enabledFormats[it.key] == true } != null
                }

                uiThread {
                    Event("cmdProvideEnabledFormatsCount", count).post(0L)
                }
            }
        } else if (event.key == "cmdCommitFormatConfiguration") {
            doAsync {
                for (formatConfig in configuration) {
                    // An entry counts as selected if its name or any of its names is enabled. The
                    // result is applied to the first matching cached format only.
                    val selected = enabledFormats[formatConfig.name] == true || formatConfig.names?.any { enabledFormats[it] == true } == true
                    val format = Cache.formats.asSequence().find { it.key == formatConfig.name || it.key in (formatConfig.names ?: emptyList()) } ?: continue
                    format.enabled = selected
                }

                uiThread {
                    Event("cmdCommittedFormatConfiguration").post(0L)
                }
            }
        }
    }
}
