/*
 * Shows the fonts of an imported PDF that are missing or unsafe and lets the user pick a
 * replacement for each one from the brand kit, from Google fonts or from an uploaded file. Font
 * lists and the replacement map are read from preferences keyed by the PDF URL, and the map is
 * written back after every change. A row click stores the row in fontPosition and opens a picker.
 * The answer comes back through onEventMainThread or onActivityResult, is installed by
 * addFontToBrandKitAndReplace and is recorded by setFontReplacement. Once no row is left at NONE,
 * importPdfWithFlags starts PdfImportService and closes the screen.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import analytics.Analytics
import config.AppInfo as AppConfig
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.FontPickerActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.cachedFontFamilies
import com.dorderio.app.model.cachedFonts
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.goWithDefaults
import com.dorderio.app.utilities.confirm
import com.dorderio.app.utilities.fileName
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.requestTtfFile as selectFontFile
import com.dorderio.app.utilities.test.importPdf
import com.dorderio.app.utilities.parseFontFamilyAndVariant as toFamilyAndVariant
import com.dorderio.app.utilities.normalizeStyle as toStyleName
import com.dorderio.app.utilities.parseFontWeight as toVariantName
import com.dorderio.app.utilities.handleFontFileResult as uploadSelectedFont
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.util.assertPermissions as ensurePermission
import com.dorderio.core.util.launchService
import com.dorderio.core.util.noneGranted
import com.dorderio.core.util.iToast as toast
import com.dorderio.core.util.setTooltipText as toolTip
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.FontSelection
import com.dorderio.app.model.FontFamily2 as GoogleFontFamily
import resources.accentColor
import resources.color as colorOf
import resources.dp as dpPx
import resources.getString as formatString
import common.get
import common.getBoolean
import common.set
import resources.getString as stringRes
import logging.logDebug
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.find
import org.jetbrains.anko.findOptional
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import ui.tint
import views.paintBackground

class PdfImportActivity : RecyclerActivity<String>() {

    /**
     * Ordinals are saved in FONT_ACTIONS and mapped back by index in onCreate, so reordering the
     * constants changes what restored state means.
     */
    enum class FontAction {
        NONE,
        REPLACE_WITH_BRAND_KIT,
        REPLACE_WITH_GOOGLE,
        UPLOAD_FILE
    }

    lateinit var url: String
    /**
     * Maps each original font name to a JSON object with family and variant, and is stored in
     * prefs after each edit.
     */
    lateinit var fontReplaceMap: JSONObject
    /**
     * Row whose picker is open, or -1 before any click; pickers answer asynchronously, so their
     * results are applied to this row.
     */
    var fontPosition = -1

    /**
     * Missing fonts first, then unsafe ones not already listed, e.g. missing [A, B] and unsafe [B,
     * C] give [A, B, C].
     */
    lateinit var fonts: List<String>
    lateinit var notEmbeddedFonts: List<String>
    lateinit var missingFonts: List<String>
    lateinit var unsafeFonts: List<String>

    /**
     * Holds one action per entry of fonts, at the same index, and bind reads it by adapter item
     * position.
     */
    val fontActions: MutableList<FontAction> = ArrayList()
    /**
     * True when the brand kit has a font that is neither embedded nor a system font; when false,
     * rows hide the brand kit button.
     */
    var userHasFonts = false
    /**
     * Set when actions came from saved state, so appendAll keeps the restored userHasFonts instead
     * of recomputing it.
     */
    var fontActionsRestored = false

    override val layoutResId get() = R.layout.activity_pdf_import
    override fun hasRefreshButton() = true
    override val headerCount get() = 1
    override val headerSpan
        get() = if (notEmbeddedFonts.isEmpty()) 1 else 0
    /**
     * The negative view types are the two header rows; type -2 shows missing-character help when
     * every font is embedded and missing-font help otherwise.
     */
    override fun getItemLayoutRes(viewType: Int) = when (viewType) {
        -2 -> if (notEmbeddedFonts.isEmpty()) R.layout.item_help_missing_characters else R.layout.item_help_missing_fonts
        -1 -> R.layout.item_help_missing_characters_replace
        else -> R.layout.item_pdf_font
    }
    /**
     * Paging stays on only while the brand kit font cache has not been loaded.
     */
    override val isPagingEnabled get() = BrandKitContext.current().cachedFonts == null
    override fun onRestoreState(savedInstanceState: Bundle?) {
        super.onRestoreState(savedInstanceState)
        setupRecyclerView()
        importPdf.fontList.set(recyclerView)
    }

    override fun setRefreshing(refreshing: Boolean) {
        super.setRefreshing(refreshing)
        setProgressVisibility(if (refreshing) View.VISIBLE else View.GONE)
    }

    /**
     * fontPosition goes into savedPosition before super saves state, and onCreate reads it back
     * after super.onCreate; actions are stored as ordinals.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        savedPosition = fontPosition
        super.onSaveInstanceState(outState)
        val actions = ArrayList<Int>()
        fontActions.forEach { actions.add(it.ordinal) }
        outState.putIntegerArrayList("FONT_ACTIONS", actions)
        outState.putBoolean("USER_HAS_FONTS", userHasFonts)
    }

    override val initialItems
        get() = fonts

    override fun createViewHolder(viewHolderView: View, viewType: Int) = when (viewType) {
        -1, -2 -> OptionsViewHolder(viewHolderView)
        else -> ViewHolder(viewHolderView)
    }

    /**
     * Items are rebuilt only when the brand kit fetch reports success, but finishedPreparingItems
     * runs either way so loading always ends.
     */
    override fun refreshFromNetwork() {
        BrandKitContext.current().fetchAssets(BrandKitAssetType.FONT, this) {
            if (it)
                prepareItems()
            finishedPreparingItems()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 5002 is the code fontActionClick passes to ensurePermission, so a grant reopens the font
        // file chooser; an empty result array does nothing.
        if (requestCode == 5002) {
            if (grantResults.noneGranted)
                toast(formatString(R.string.s_needs_access_to_your_external_storage_for_you_to_upload_a_font, AppConfig.current.appName()))
            else if (grantResults.isNotEmpty())
                selectFontFile()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The row index travels in the extras Bundle, and the cmdFileUploaded handler reads it
        // back as "index".
        if (requestCode == 9003 && resultCode == Activity.RESULT_OK) {
            val extras = Bundle()
            extras.putInt("index", fontPosition)
            uploadSelectedFont(data, extras)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Restored before super.onCreate, so that appendAll, which fills fontActions only when it
        // is empty, keeps the saved choices.
        savedInstanceState?.getIntegerArrayList("FONT_ACTIONS")?.let {
            val values = FontAction.values()
            it.forEach { fontActions.add(values[it]) }
            fontActionsRestored = true
        }
        // Without saved state this is false until appendAll computes it.
        userHasFonts = savedInstanceState?.getBoolean("USER_HAS_FONTS") == true

        super.onCreate(savedInstanceState)
        fontPosition = savedPosition

        // The screen requires an item key, the PDF URL, and fails with a null pointer error
        // without one.
        url = itemKey!!
        // Default "{}" means no font has a replacement yet.
        fontReplaceMap = JSONObject(prefs.getString("prefsKeyPdfFontReplaceMapForUrl_$url", "{}")!!)
        notEmbeddedFonts = prefs["prefsKeyPdfNotEmbeddedFontsForUrl_$url", object : TypeToken<List<String>>() {}]
        missingFonts = prefs["prefsKeyPdfMissingFontsForUrl_$url", object : TypeToken<List<String>>() {}]
        unsafeFonts = prefs["prefsKeyPdfUnsafeFontsForUrl_$url", object : TypeToken<List<String>>() {}]
        fonts = (missingFonts + unsafeFonts).toSet().toList()

        // If the import service is running it is asked to cancel the notification for this URL;
        // otherwise the notification is cancelled directly.
        val requestCode = NotificationService.notificationIdFor(url)
        if (PdfImportService::class.java.name in NotificationService.runningServices) {
            launchService(intentFor<PdfImportService>("NotificationService:Internal:CANCEL_NOTIFICATION" to requestCode))
        } else {
            notificationManager.cancel(requestCode)
        }

        recyclerView.apply {
            val padding = 8.dpPx
            setPadding(padding, padding, padding, padding)
        }

        title = prefs["prefsKeyNameForUrl_$url"]
    }

    /**
     * Both FontSelection branches record REPLACE_WITH_BRAND_KIT; a selection counts only when its
     * extra is the current brand kit context and its flag is not true.
     */
    fun onEventMainThread(event: Event) {
        if (event.key == "cmdFontSelected") {
            val data = event.data
            if (data is FontSelection && event.extra === BrandKitContext.current() && event.flag != true) {
                val family = data.fontFamily.familyName
                val variant = data.sourceUrl.toVariantName(false)

                if (!data.fontFamily.isBrandKitFont) {
                    // A non-brand-kit font already in the cache with the same family and variant
                    // is mapped directly; otherwise it is installed first from the selected
                    // variant's file.
                    if (BrandKitContext.current().cachedFonts?.any { font -> font.familyName == family && font.variants.any { it.name == variant } } == true) {
                        setFontReplacement(fontPosition, FontAction.REPLACE_WITH_BRAND_KIT, family, variant)
                        return
                    }
                    addFontToBrandKitAndReplace(fontPosition, FontAction.REPLACE_WITH_BRAND_KIT, data.fontFamily.variantFiles[data.sourceUrl]!!, family, variant)
                    return
                }
                setFontReplacement(fontPosition, FontAction.REPLACE_WITH_BRAND_KIT, family, variant)
                return
            }
            // Google picks always use the family's first variant and first file URL.
            if (data is GoogleFontFamily) {
                val familyName = data.family
                val variant = data.variants.first()

                if (BrandKitContext.current().cachedFonts?.any { font -> font.familyName == familyName && font.variants.any { it.name == variant } } == true) {
                    setFontReplacement(fontPosition, FontAction.REPLACE_WITH_GOOGLE, familyName, variant)
                    return
                }
                addFontToBrandKitAndReplace(fontPosition, FontAction.REPLACE_WITH_GOOGLE, data.fileUrls.values.first(), familyName, variant)
            }
        } else if (event.key == "cmdFileUploaded") {
            // The uploaded file's name gives family and variant, and event.text is used as the
            // install source, with user feedback turned on.
            val familyAndVariant = event.name!!.toFamilyAndVariant()
            val index = (event.data as Bundle).getInt("index", fontPosition)

            addFontToBrandKitAndReplace(index, FontAction.UPLOAD_FILE, event.text!!, familyAndVariant.first, familyAndVariant.second, true)
        }
    }

    /**
     * Seeds fontActions from fonts before rows are added: a font already in the replacement map,
     * or one whose family matches a cached font case-insensitively, gets the brand kit action if
     * userHasFonts, else the Google action; all others get NONE. E.g. "arial" in the cache with
     * userHasFonts true gives REPLACE_WITH_BRAND_KIT. With no cache, every font starts as NONE.
     */
    override fun appendAll(items: Collection<String>?) {
        BrandKitContext.current().cachedFonts?.let { fontList ->
            if (!fontActionsRestored)
                userHasFonts = fontList.any { !it.isEmbeddedFont && !it.isSystemFont }

            if (fontActions.isEmpty())
                fonts.forEach {
                    fontActions += if (!fontReplaceMap.has(it)) {
                        if (fontList.any { font -> font.family.equals(it, ignoreCase = true) })
                            if (userHasFonts) FontAction.REPLACE_WITH_BRAND_KIT else FontAction.REPLACE_WITH_GOOGLE
                        else
                            FontAction.NONE
                    } else {
                        if (userHasFonts) FontAction.REPLACE_WITH_BRAND_KIT else FontAction.REPLACE_WITH_GOOGLE
                    }
                }
        } ?: run {
            if (fontActions.isEmpty())
                fonts.forEach { _ ->
                    fontActions += FontAction.NONE
                }
        }

        super.appendAll(items)
    }

    /**
     * The swap and real-font flags are saved under URL-keyed prefs, the service is started with
     * only the URL as item, and then the screen redirects and finishes.
     */
    fun importPdfWithFlags(swapped: Boolean, realFonts: Boolean, manually: Boolean = false) {
        logDebug("About to import ${url.fileName} with was_swapped=$swapped, real_fonts=$realFonts${if (manually) ", fonts handled manually" else ""}")

        Analytics.track("PDF fonts handled", mapOf("was_swapped" to swapped.toString(), "real_fonts" to realFonts.toString(), "manually" to manually.toString()))

        prefs["prefsKeyPdfSwappedFontsForUrl_$url"] = swapped
        prefs["prefsKeyPdfRealFontsForUrl_$url"] = realFonts
        launchService(intentFor<PdfImportService>("item" to url).setData(null))

        RedirectTarget.PDF.goWithDefaults(this@PdfImportActivity, "handled")
        finish()
    }

    /**
     * position indexes both items and fontActions; a null family or variant removes the mapping
     * instead of adding one.
     */
    fun setFontReplacement(position: Int, action: FontAction, family: String?, variant: String?) {
        // Map edit, prefs write and action update happen together under the activity lock.
        synchronized(this@PdfImportActivity) {
            val replacing = items[position]

            if (family != null && variant != null) {
                fontReplaceMap.put(replacing, JSONObject().put("family", family).put("variant", variant))
            } else {
                fontReplaceMap.remove(replacing)
            }

            logDebug("Manually mapped $replacing to $family - $variant")
            prefs["prefsKeyPdfFontReplaceMapForUrl_$url"] = fontReplaceMap.toString()
            fontActions[position] = action
            scrollTo(toAdapterPosition(position))
        }

        // Every font has a replacement now, so the import can go ahead
        if (fontActions.count { it == FontAction.NONE } == 0)
            // E.g. actions [GOOGLE, NONE, BRAND_KIT] with row 1 set to UPLOAD_FILE leave zero
            // NONE, so the import starts as swapped=false, realFonts=true, manually=true; setting
            // a row to NONE never triggers this.
            importPdfWithFlags(false, true, true)
    }

    /**
     * The recorded mapping uses the installed font's family and first variant name, which can
     * differ from what was requested; a null install result leaves the row unchanged, and loading
     * ends in both cases.
     */
    fun addFontToBrandKitAndReplace(position: Int, action: FontAction, sourceUrl: String, family: String, variant: String, feedback: Boolean = false) {
        setLoading()
        Fonts.install(this, BrandKitContext.current(), sourceUrl, family, variant, feedback) {
            it?.let {
                setFontReplacement(position, action, it.familyName, it.variants.first().name)
            }
            finishedPreparingItems()
        }
    }

    /**
     * Binds the header rows; the buttons are looked up as optional because the two header layouts
     * differ.
     */
    inner class OptionsViewHolder(v: View) : MarginAdjustedViewHolder(v) {
        init {
            val skip = v.findOptional<View>(R.id.bSkip)
            val swap = v.findOptional<View>(R.id.bSwap)

            importPdf.button.useAsIs.set(skip)
            importPdf.button.replaceFontsForMe.set(swap)

            skip?.setOnClickListener {
                // The confirmation dialog is skipped when the user has already claimed rights to
                // all future PDF fonts; real fonts are used only when no font is missing.
                if (prefs.getBoolean("prefsKeyHasAllFuturePdfFontsRights")) {
                    importPdfWithFlags(false, missingFonts.isEmpty(), false)
                } else {
                    this@PdfImportActivity.confirm(stringRes(R.string.you_must_have_the_rights_to_use_these_fonts), stringRes(R.string.i_have_the_rights_to_use_all_fonts_in_this_pdf), true) {
                        importPdfWithFlags(false, missingFonts.isEmpty())
                    }
                }
            }

            swap?.setOnClickListener {
                // Swapping imports with both swapped and real-font flags set, with no rights
                // prompt.
                importPdfWithFlags(true, true)
            }
        }
    }

    inner class ViewHolder(v: View) : BaseRecyclerViewHolder(v) {
        val nameText = v.find<TextView>(R.id.tvName)
        val replacementNameText = v.find<TextView>(R.id.tvReplacementName)
        val brandKitButton = v.find<ImageView>(R.id.bReplaceWithBrandKitFont)
        val googleButton = v.find<ImageView>(R.id.bReplaceWithGoogleFont)
        val uploadButton = v.find<ImageView>(R.id.bUploadFont)
        val brandKitContainer = v.find<View>(R.id.flReplaceWithBrandKitFont)
        val googleContainer = v.find<View>(R.id.flReplaceWithGoogleFont)
        val uploadContainer = v.find<View>(R.id.flUploadFont)

        /**
         * The name label's layout params; bind adds or removes ALIGN_BOTTOM on them depending on
         * whether a replacement is shown.
         */
        val containerParams = nameText.layoutParams as RelativeLayout.LayoutParams

        init {
            importPdf.cell.button.replaceWithBrandKitFont.set(brandKitButton)
            importPdf.cell.button.replaceWithGoogleFont.set(googleButton)
            importPdf.cell.button.uploadFont.set(uploadButton)

            // Checked once when the holder is created, so a later change to userHasFonts does not
            // show the button on holders that already exist.
            if (!userHasFonts)
                brandKitContainer.visibility = View.GONE

            setClickAction(brandKitButton) {
                fontActionClick(it, FontAction.REPLACE_WITH_BRAND_KIT)
            }

            setClickAction(googleButton) {
                fontActionClick(it, FontAction.REPLACE_WITH_GOOGLE)
            }

            setClickAction(uploadButton) {
                fontActionClick(it, FontAction.UPLOAD_FILE)
            }

            brandKitButton.toolTip(formatString(R.string.replace_with_s_font, stringRes(R.string.brand_kit)))
            googleButton.toolTip(formatString(R.string.replace_with_s_font, "Google"))
            uploadButton.toolTip(R.string.upload_true_font_file)
        }

        /**
         * fontPosition is set first because each picker reports back later and its result is
         * applied to that row.
         */
        fun fontActionClick(position: Int, action: FontAction) {
            val activity = this@PdfImportActivity
            activity.fontPosition = position

            when (action) {
                FontAction.REPLACE_WITH_BRAND_KIT -> {
                    activity.startActivity<FontPickerActivity>()
                }
                FontAction.REPLACE_WITH_GOOGLE -> {
                    activity.openDialog(DialogScreen.GOOGLE_FONT_PICKER)
                }
                FontAction.UPLOAD_FILE -> {
                    // When permission is not yet granted, the chooser opens from
                    // onRequestPermissionsResult instead.
                    if (activity.ensurePermission(5002, "android.permission.READ_EXTERNAL_STORAGE"))
                        activity.selectFontFile()
                }
                FontAction.NONE -> {
                    activity.setFontReplacement(activity.fontPosition, action, null, null)
                }
            }
        }

        /**
         * Label example: family "Roboto" with a variant normalized to "Bold" shows "Roboto Bold";
         * "Regular" shows just "Roboto".
         */
        override fun bind(position: Int, item: String) {
            val replacement = fontReplaceMap.optJSONObject(item)

            if (replacement != null) {
                val replacementFontFamilyName = replacement.getString("family")
                val replacementStyleName = replacement.getString("variant")
                val replacementFontStyleName = replacementStyleName.toStyleName()
                val replacementFontStyle = if (replacementFontStyleName != "Regular") " $replacementFontStyleName" else ""
                val replacementName = "$replacementFontFamilyName$replacementFontStyle"

                containerParams.removeRule(RelativeLayout.ALIGN_BOTTOM)
                // The typeface is reset before the async load so a recycled holder does not keep
                // the previous row's font.
                replacementNameText.typeface = null
                replacementNameText.text = replacementName
                replacementNameText.visibility = View.VISIBLE

                // A preview typeface is loaded only when a cached brand kit family has a file for
                // this style.
                BrandKitContext.current().cachedFontFamilies?.firstOrNull { it.familyName == replacementFontFamilyName && it.variantFiles.containsKey(replacementFontStyleName) }?.let {
                    Fonts.get(this@PdfImportActivity, it, replacementFontStyleName) { typeface ->
                        // The holder may have been rebound to another item while the font was loading
                        if (boundPosition == position)
                            replacementNameText.typeface = typeface
                    }
                }
            } else {
                containerParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.flUploadFont)
                replacementNameText.visibility = View.GONE
            }

            replacementNameText.parent.requestLayout()

            nameText.text = item

            // fontActions must already hold an entry for this position, which appendAll provides
            // before rows are added.
            val action = fontActions[position]

            val shouldReplaceWithBrandKitFont = action == FontAction.REPLACE_WITH_BRAND_KIT
            val shouldReplaceWithGoogleFont = action == FontAction.REPLACE_WITH_GOOGLE
            val mustUploadFile = action == FontAction.UPLOAD_FILE
            val activity = this@PdfImportActivity

            // The chosen action's button is gray7, every button uses the accent color while the
            // action is NONE, and the rest are gray5.
            brandKitButton.tint(
                if (shouldReplaceWithBrandKitFont) activity.colorOf(R.color.gray7)
                else if (action == FontAction.NONE) activity.accentColor()
                else activity.colorOf(R.color.gray5)
            )

            if (action == FontAction.NONE) {
                // With NONE the Google button shows its source image instead of a tint.
                googleButton.setImageResource(R.drawable.source_google)
            } else {
                googleButton.tint(activity.colorOf(if (shouldReplaceWithGoogleFont) R.color.gray7 else R.color.gray5))
            }

            uploadButton.tint(
                if (mustUploadFile) activity.colorOf(R.color.gray7)
                else if (action == FontAction.NONE) activity.accentColor()
                else activity.colorOf(R.color.gray5)
            )

            // The chosen action's container gets a gray2 background, and the others stay
            // transparent.
            brandKitContainer.paintBackground(if (shouldReplaceWithBrandKitFont) activity.colorOf(R.color.gray2) else Color.TRANSPARENT)
            googleContainer.paintBackground(if (shouldReplaceWithGoogleFont) activity.colorOf(R.color.gray2) else Color.TRANSPARENT)
            uploadContainer.paintBackground(if (mustUploadFile) activity.colorOf(R.color.gray2) else Color.TRANSPARENT)
        }
    }
}
