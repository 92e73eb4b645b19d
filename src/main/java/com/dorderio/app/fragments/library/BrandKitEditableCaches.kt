package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Cache
import com.dorderio.app.model.colors

// The brand kit screens edit the cached lists in place (a color added, removed or replaced; a
// palette added or removed), while the cache keeps them as plain lists. These give the cached list
// as one the screen may change: when the cache holds a read-only list, a mutable copy replaces it
// first, so the change lands in the cache.

/** The cached default colors of this brand kit as an editable list; null while none are cached */
val BrandKitContext.editableColors: MutableList<BrandKitColor>?
    get() {
        val cached = colors ?: return null
        return cached as? ArrayList<BrandKitColor> ?: cached.toMutableList().also { colors = it }
    }

/** The cached palettes of this brand kit as an editable list; null while none are cached */
val BrandKitContext.editablePalettes: MutableList<BrandKitPalette>?
    get() {
        val cached = (if (isCompany) Cache.companyPalettes else Cache.userPalettes) ?: return null
        return cached as? ArrayList<BrandKitPalette> ?: cached.toMutableList().also {
            if (isCompany) Cache.companyPalettes = it else Cache.userPalettes = it
        }
    }
