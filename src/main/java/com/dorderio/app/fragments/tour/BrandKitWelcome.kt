package com.dorderio.app.fragments.tour

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.flyers.R
import common.ScreenId

/**
 * The first step of the brand kit setup (see SetupBrandKitActivity): what the setup is for. The
 * activity's buttons start the setup or skip it.
 */
class BrandKitWelcome : ScreenFragment() {
    override val screen: ScreenId? = Screen.BRAND_KIT_WELCOME

    override val layoutId: Int
        get() = R.layout.fragment_brand_kit_welcome

    /** The welcome shows its layout as it is. */
    override fun initContent(savedInstanceState: Bundle?) = Unit
}
