/*
 * Hosts font-picker pages as tabs in a pull-out panel, together with a text-size row in which a
 * seek bar and an input field are bound to each other. The arguments bundle is the shared state.
 * onPageFragmentCreated copies it into every page, and applyArguments reads the element type and
 * restrictions from it to show or hide the size row. Font selections that arrive as events are
 * written back into the arguments, so pages created afterwards inherit them. applyArguments runs
 * once in initContent and again whenever "cmdSilentUpdate" merges new arguments.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.isDorderioApp
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.test.fontPicker
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.view.SeekBar
import com.dorderio.core.view.TextInputEditText
import com.dorderio.flyers.R
import com.dorderio.app.model.FontSelection
import f0.FragmentUtils
import f0.setFontFamily
import f0.textSize
import org.json.JSONObject
import pullout.PullOutPagerFragment
import common.ScreenId
import helpers.hideKeyboard
import resources.integer as resourceInt
import resources.getString as resourceString
import widgets.bindEditText
import kotlin.math.roundToInt

class PullOutFontPicker : PullOutPagerFragment() {
    /**
     * Keeps the watcher last returned by bindEditText so the next rebind can detach it from etSize
     * first; without this, every rebind would add another listener posting size events.
     */
    var sizeTextWatcher: TextWatcher? = null

    override val screen = Screen.PULL_OUT_FONT_PICKER
    override val screenInfo: ScreenId get() = screen

    override val layoutId get() = R.layout.fragment_pull_out_font_picker

    override fun onPause() {
        Fonts.quitRequestThread(requireActivity())
        super.onPause()
    }

    override fun createPages() {
        val page = Screen.FONT_PICKER
        addPage(page, R.string.my_assets, testKey = elementPicker.button.brandKit.key)
        // Outside the Dorderio app only the first page exists, so the tab strip is hidden.
        if (isDorderioApp) {
            val key = elementPicker.button.companyAssets
            addPage(page, R.string.workspace_assets, testKey = key.key)
            // The stock page reuses the workspace-assets test key.
            if (isFunctionEnabled("function_use_dorderio_font"))
                addTitledPage(page, resourceString(R.string.stock), testKey = key.key)
        } else
            tabLayout?.visibility = View.GONE
    }

    /**
     * Rebinds the seek bar to etSize with a minimum of 8, the resource maximum, the further bound
     * 999 and the given starting size; each change posts "cmdTextSizeChanged" with the size and
     * flag supplied by the binding.
     */
    fun updateTextSize(textSize: Int) {
        sizeTextWatcher?.let { view?.findViewById<TextInputEditText>(R.id.etSize)?.removeTextChangedListener(it) }
        sizeTextWatcher = view?.findViewById<SeekBar>(R.id.sbSize)?.bindEditText(
            view?.findViewById<TextInputEditText>(R.id.etSize),
            8,
            resourceInt(R.integer.text_size_max),
            999,
            textSize,
            true,
            testKey = fontPicker.slider.textSize.key
        ) { size, flag ->
            Event("cmdTextSizeChanged", number = size, flag = flag).post()
        }
    }

    fun applyArguments() {
        // Yields -1 when the argument is absent; the later `elementType >= 0` check keeps -1 from
        // indexing ElementType.values().
        val elementType = FragmentUtils.requireArgs(this).getInt("argElementType", -1)

        // Text stickers skip the restriction check and always show the size row.
        if (elementType != ElementType.textSticker.ordinal) {
            // Every other element type requires argRestrictions; the !! throws when it is missing.
            val restrictions = JSONObject(FragmentUtils.requireArgs(this).getString("argRestrictions")!!)
            val text = ElementType.text

            // Font size is only offered when allowed by the restrictions and the element is a text
            if (!restrictions.optJSONObject(text.inEditor).getBooleanOrTrue("text_font_size")
                || elementType >= 0 && ElementType.values()[elementType] != text
            ) {
                view?.findViewById<LinearLayout>(R.id.llSize)?.visibility = View.GONE
                // Returning here leaves the size controls unbound while the row is hidden.
                return
            }
        }

        view?.findViewById<LinearLayout>(R.id.llSize)?.visibility = View.VISIBLE
        updateTextSize(FragmentUtils.textSize(this))
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        fontPicker.textField.textSize.set(view?.findViewById<TextInputEditText>(R.id.etSize))

        tabLayout?.elevation = 0f
        tabElevationEnabled = false

        // Runs after super.initContent so the view holding llSize and etSize already exists.
        applyArguments()
    }

    override fun onResume() {
        super.onResume()

        hideKeyboard()
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdFontSelected" -> (event.data as? FontSelection)?.let {
                FragmentUtils.setFontFamily(this, it.family.name)
                // Stored in the arguments so pages created later receive the style through
                // onPageFragmentCreated.
                arguments?.putString("argStyle", it.style)
                arguments?.putBoolean("argFamilyIsUploaded", it.family.isUploaded)
            }
            "cmdTextSizeScaleChanged" -> (event.data as? Float)?.let { updateTextSize(it.roundToInt()) }
            "cmdSilentUpdate" -> {
                // The event data must be a non-null Bundle; its keys overwrite the existing
                // arguments before the size row is re-evaluated.
                FragmentUtils.requireArgs(this).putAll((event.data as Bundle?)!!)
                applyArguments()
            }
        }
    }

    override fun onPageFragmentCreated(position: Int, pageTag: ScreenId, pageFragment: ScreenFragment) {
        super.onPageFragmentCreated(position, pageTag, pageFragment)

        FragmentUtils.requireArgs(pageFragment).putAll(FragmentUtils.requireArgs(this))

        // Only positions 0 and 1 get a brand-kit context. With FONT_PICKER first at index 0,
        // position 0 gets user assets and position 1 gets company assets.
        if (position < 2) {
            val bkc = if (pageTag == Screen.FONT_PICKER && position > firstIndexOf(pageTag))
                BrandKitContext.EDITOR_COMPANY_ASSETS
            else
                BrandKitContext.EDITOR_USER_ASSETS

            FragmentUtils.requireArgs(pageFragment).putInt("argBrandKitContext", bkc.ordinal)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
