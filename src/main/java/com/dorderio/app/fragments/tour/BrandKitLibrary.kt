package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.flyers.R
import common.ScreenId

/**
 * The last step of the brand kit setup (see SetupBrandKitActivity): the kit's library, where the
 * user gives it its logotype, logomark, colours, fonts, images and backgrounds, each in its own
 * setup dialog (the SETUP_PLACEHOLDERS_… dialogs, which keep them as the kit's placeholder
 * contents).
 */
class BrandKitLibrary : ScreenFragment() {
    override val screen: ScreenId? = Screen.BRAND_KIT_LIBRARY

    override val layoutId: Int
        get() = R.layout.fragment_brand_kit_library

    /** The dialog each button of the layout opens. */
    private val dialogs = mapOf(
        R.id.bLogos to DialogScreen.SETUP_PLACEHOLDERS_LOGOS,
        R.id.bIcons to DialogScreen.SETUP_PLACEHOLDERS_ICONS,
        R.id.bColors to DialogScreen.SETUP_PLACEHOLDERS_COLORS,
        R.id.bFonts to DialogScreen.SETUP_PLACEHOLDERS_FONTS,
        R.id.bImages to DialogScreen.SETUP_PLACEHOLDERS_IMAGES,
        R.id.bBackgrounds to DialogScreen.SETUP_PLACEHOLDERS_BACKGROUNDS
    )

    override fun initContent(savedInstanceState: Bundle?) {
        val root = view ?: return
        for ((id, dialog) in dialogs)
            root.findViewById<View>(id)?.setOnClickListener { openSetup(dialog) }
    }

    /** Opens the setup dialog [dialog], unless the screen is going away. */
    private fun openSetup(dialog: DialogScreen) {
        if (!isAdded || parentFragmentManager.isStateSaved) return
        dialog.create().show(parentFragmentManager, dialog.name)
    }
}
