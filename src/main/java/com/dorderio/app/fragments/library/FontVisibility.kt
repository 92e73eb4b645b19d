package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitFont

/**
 * Whether the user hid the font from the kit: "is_hidden" in its "data", beside "is_system_font"
 * and "is_embedded_font"; false for a font made on the device.
 */
val BrandKitFont.isHidden: Boolean
    get() = jo?.optJSONObject("data")?.optBoolean("is_hidden") == true
