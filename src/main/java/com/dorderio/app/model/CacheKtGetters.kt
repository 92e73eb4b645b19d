@file:JvmName("CacheKt")

package com.dorderio.app.model

import android.util.LongSparseArray
import com.dorderio.app.fragments.library.BrandKitContext

// The brand kit lists of a context (the user's or the company's), as the screens call them. The
// lists are those kept in Cache (see BrandKitContext); the lists of colours, palettes, fonts and
// contents are null until loaded, and are changed in place. Callers that name a getter otherwise
// import it under that name (e.g. getFonts as getBrandKitFonts).

fun getColors(context: BrandKitContext): MutableList<BrandKitColor>? = context.colorList

@JvmName("getColorsOf")
fun BrandKitContext.getColors(): MutableList<BrandKitColor>? = colorList

fun getImages(context: BrandKitContext): LongSparseArray<List<BrandKitImage>> =
    if (context.isCompany) Cache.companyBrandKitImages else Cache.userBrandKitImages

@JvmName("getImagesOf")
fun BrandKitContext.getImages(): LongSparseArray<List<BrandKitImage>> = getImages(this)

fun getLogos(context: BrandKitContext): LongSparseArray<List<BrandKitLogo>> =
    if (context.isCompany) Cache.companyLayers else Cache.userLayers

@JvmName("getLogosOf")
fun BrandKitContext.getLogos(): LongSparseArray<List<BrandKitLogo>> = getLogos(this)

fun getIcons(context: BrandKitContext): LongSparseArray<List<BrandKitIcon>> =
    if (context.isCompany) Cache.companyElements else Cache.userElements

@JvmName("getIconsOf")
fun BrandKitContext.getIcons(): LongSparseArray<List<BrandKitIcon>> = getIcons(this)

fun getTexts(context: BrandKitContext): LongSparseArray<List<BrandKitText>> =
    if (context.isCompany) Cache.companyBackgrounds else Cache.userBackgrounds

@JvmName("getTextsOf")
fun BrandKitContext.getTexts(): LongSparseArray<List<BrandKitText>> = getTexts(this)

fun getFolders(context: BrandKitContext): LongSparseArray<List<BrandKitFolder>> =
    if (context.isCompany) Cache.companyItems else Cache.userItems

@JvmName("getFoldersOf")
fun BrandKitContext.getFolders(): LongSparseArray<List<BrandKitFolder>> = getFolders(this)

fun getPalettes(context: BrandKitContext): MutableList<BrandKitPalette>? = context.paletteList

@JvmName("getPalettesOf")
fun BrandKitContext.getPalettes(): MutableList<BrandKitPalette>? = paletteList

fun getContent(context: BrandKitContext): MutableList<BrandKitContent>? = context.contentList

@JvmName("getContentOf")
fun BrandKitContext.getContent(): MutableList<BrandKitContent>? = contentList

/** The placeholder contents, for callers that name the kind of asset they look for. */
@JvmName("getContentFor")
fun <T : BrandKitAsset> BrandKitContext.getContent(): MutableList<BrandKitContent>? = contentList

/** The brand kit fonts; null until they are loaded. */
fun getFonts(context: BrandKitContext): MutableList<BrandKitFont>? = context.fontList

@JvmName("getFontsOf")
fun BrandKitContext.getFonts(): MutableList<BrandKitFont>? = fontList

/** The families of the brand kit fonts; null until they are loaded. */
fun getFontFamilies(context: BrandKitContext): MutableList<FontFamily>? = context.fontFamilyList

val BrandKitContext.cachedFonts: List<BrandKitFont>? get() = fontList

val BrandKitContext.cachedFontFamilies: List<FontFamily>? get() = fontFamilyList

/** Replaces the brand kit fonts of [context]; null entries are left out. */
fun setFonts(context: BrandKitContext, fonts: List<BrandKitFont?>) {
    val kept = ArrayList(fonts.filterNotNull())
    if (context.isCompany) Cache.companyFonts = kept else Cache.userFonts = kept
}

@JvmName("setFontsOf")
fun BrandKitContext.setFonts(fonts: List<BrandKitFont?>) = setFonts(this, fonts)

/** Replaces the families of the brand kit fonts of [context]. */
fun setFontFamilies(context: BrandKitContext, families: List<FontFamily>) {
    if (context.isCompany) Cache.companyFontFamilies = ArrayList(families) else Cache.userFontFamilies = ArrayList(families)
}

/** Replaces the families with those of [fonts], and returns the fonts. */
@JvmName("setFontFamiliesOf")
fun BrandKitContext.setFontFamilies(fonts: List<BrandKitFont>): List<BrandKitFont> {
    setFontFamilies(this, fontFamiliesFor(fonts))
    return fonts
}
