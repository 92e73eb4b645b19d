/*
 * Lets the user assign brand-kit fonts to four placeholder slots, each shown on its own button
 * view. Tapping a slot opens a font picker for pro or guest users, or a font-sources dialog
 * otherwise. The chosen or uploaded font comes back through onEventMainThread, which reuses a
 * matching brand-kit font or adds one through Fonts.addFontToBrandKit, then calls setFont for the
 * slot. Upload progress events drive a progress overlay found through a per-view lookup cache,
 * which is emptied when the view is destroyed.
 */
package com.dorderio.app.fragments.tour

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import extensions.withArguments as withArgs
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.FontPickerActivity
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Event
import com.dorderio.app.model.fonts
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.hasProOrGuest
import com.dorderio.app.utilities.parseFontFamilyAndVariant
import com.dorderio.app.utilities.parseFontWeight
import com.dorderio.core.util.toolbarActivity as getToolbarActivityOf
import com.dorderio.core.util.setProgressVisibility
import com.dorderio.core.util.textString
import com.dorderio.core.view.ProgressBar
import com.dorderio.flyers.R
import keys.withKey
import com.dorderio.app.model.FontFamily2
import com.dorderio.app.model.FontSelection
import com.dorderio.app.model.PdfImportStatus
import org.jetbrains.anko.intentFor

/**
 * Each pair maps a placeholder key to the id of the button that displays and edits that slot.
 */
class SetupPlaceholdersFonts : PlaceholderAssetSetup<BrandKitFont>(
    null,
    "font_primary" to R.id.bPrimary,
    "font_secondary" to R.id.bSecondary,
    "font_tertiary" to R.id.bTertiary,
    "font_quaternary" to R.id.bQuaternary
) {
    /**
     * Views looked up by id, kept until clearViews; created lazily on first lookup.
     */
    var viewCache: HashMap<Int, View?>? = null

    override val symbol = DialogScreen.SETUP_PLACEHOLDERS_FONTS

    override val layoutId = R.layout.dialog_setup_placeholders_fonts
    
    /**
     * Items are matched to slots by their font family name.
     */
    override val BrandKitFont.key get() = family

    override fun ViewGroup.onClick(key: String, item: BrandKitFont?) {
        // Child 0 is expected to be the slot's label; the picker opens only when it is a TextView,
        // and its text is passed along as "text".
        if (hasProOrGuest())
            (getChildAt(0) as? TextView)?.textString?.let { text ->
                startActivity(activity?.intentFor<FontPickerActivity>(
                    "argShowAll" to true,
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "item" to item?.family,
                    "text" to text
                ))
            }
        else {
            // Without pro or guest access the font-sources dialog is shown instead, tagged with
            // the slot being edited.
            getToolbarActivityOf(this)?.let { toolbarActivity ->
                val fragment = DialogScreen.FONT_SOURCES.create()
                fragment.withArgs("argBrandKitContext" to brandKitContext.ordinal)
                fragment.withKey(editedKey)
                toolbarActivity.showDialogFragment(fragment)
            }
        }
    }

    override fun ViewGroup.setValue(key: String, item: BrandKitFont?) {
        // Converts the brand-kit font into a font family so its display name and styles can be
        // read; a null item leaves font null.
        val font = item?.let { brandKitContext.toFontFamilies(mutableListOf(it)).firstOrNull() }
        val tvFont: TextView? = getChildAt(2) as? TextView

        // Child 1 is shown only while the slot has no font, and child 2 shows the font name.
        getChildAt(1).visibility = if (font != null) View.GONE else View.VISIBLE
        tvFont?.text = if (font == null)
            null
        else if (font.styles.keys.first() == "Regular")
            font.familyName
        else
            "${font.familyName} ${font.styles.keys.first()}"
        if (font != null)
            // If the fragment is detached the method returns, so the name is set but the typeface
            // is not loaded.
            Fonts.loadTypeface(activity ?: return, font) { tvFont?.typeface = it }
        else
            tvFont?.setTypeface(null, Typeface.NORMAL)
    }

    fun onEventMainThread(event: Event) {
        // Captured up front so the asynchronous callbacks below apply the font to the slot being
        // edited when the event arrived.
        val key = editedKey

        when (event.command) {
            "cmdFileUploadProgress" -> {
                val uploadStatus = event.`object` as? PdfImportStatus
                (findCachedViewById(R.id.flProgress) as FrameLayout?)?.visibility = View.VISIBLE
                (findCachedViewById(R.id.progressBarUpload) as ProgressBar?)?.progress = uploadStatus?.progress ?: 0
                (findCachedViewById(R.id.progressBarUpload) as ProgressBar?)?.isIndeterminate =
                    uploadStatus != null && uploadStatus.indeterminate
            }

            "cmdFileUploadFail" -> (findCachedViewById(R.id.flProgress) as FrameLayout?)?.visibility = View.GONE

            "cmdFontSelected" -> {
                when (val choice = event.`object`) {
                    is FontSelection -> {
                        val familyName = choice.family.familyName

                        // The style is turned into a weight variant; a brand-kit font with the
                        // same family and variant is reused instead of being added again.
                        choice.style.parseFontWeight(false).let { variant ->
                            val font = brandKitContext.fonts?.firstOrNull { it.family == familyName && it.sources.any { it.variant == variant } }

                            if (font != null) {
                                setFont(font, key)
                            } else {
                                progressView?.setProgressVisibility(View.VISIBLE)
                                // Requires choice.style to be a key of the family's styles; the
                                // progress indicator stays visible until the add finishes.
                                Fonts.addFontToBrandKit(activity ?: return, brandKitContext, choice.family.styles[choice.style]!!, familyName, variant) { font ->
                                    progressView?.setProgressVisibility(View.GONE)

                                    if (font != null)
                                        setFont(font, key)
                                }
                            }
                        }
                    }
                    is FontFamily2 -> {
                        val familyName = choice.familyName
                        // A plain family selection uses its first variant and its first file as
                        // the font source.
                        val variant = choice.variants.first()
                        val font = brandKitContext.fonts?.firstOrNull { it.family == familyName && it.sources.any { it.variant == variant } }

                        if (font != null) {
                            setFont(font, key)
                        } else {
                            Fonts.addFontToBrandKit(activity ?: return, brandKitContext, choice.files.values.first(), familyName, variant) { font ->
                                if (font != null)
                                    setFont(font, key)
                            }
                        }
                    }
                }
            }

            "cmdFileUploaded" -> {
                (findCachedViewById(R.id.flProgress) as FrameLayout?)?.visibility = View.GONE
                progressView?.setProgressVisibility(View.VISIBLE)
                // The uploaded file's name is parsed into family and variant, and event.text is
                // passed as the font source.
                val (family, variant) = event.name!!.parseFontFamilyAndVariant()

                Fonts.addFontToBrandKit(activity ?: return, brandKitContext, event.text!!, family, variant, true) { font ->
                    progressView?.setProgressVisibility(View.GONE)

                    if (font != null)
                        // The target slot comes from the event bundle's "text" entry, falling back
                        // to editedKey as it is when the callback runs.
                        setFont(font, (event.`object` as Bundle).getString("text", editedKey))
                }
            }
        }
    }

    override fun onPause() {
        // Stops pending font requests while the screen is not in the foreground.
        Fonts.quitRequestThread(requireActivity())

        super.onPause()
    }

    override fun clearViews() {
        viewCache?.clear()
    }

    // Looks up views by id once and keeps them until the view is destroyed
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()
        var cachedView = viewCache!![id]
        if (cachedView == null) {
            // With no view yet nothing is cached, so a later call can still find the view.
            val rootView = view ?: return null
            cachedView = rootView.findViewById<View>(id)
            viewCache!![id] = cachedView
        }
        return cachedView
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Dropping cached views here stops views from a destroyed layout from being returned after
        // the view is recreated.
        clearViews()
    }
}
