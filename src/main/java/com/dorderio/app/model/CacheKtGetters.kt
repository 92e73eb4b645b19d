@file:JvmName("CacheKt")

package com.dorderio.app.model

import android.util.LongSparseArray
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.core.base.recycler.Recycler

// The brand kit lists of a context (the user's or the company's), as functions. They are the
// cached lists CacheKt.kt keeps as properties of the context, under the names the screens call.

fun getColors(context: BrandKitContext): List<BrandKitColor>? = context.colors

@JvmName("getColorsOf")
fun BrandKitContext.getColors(): List<BrandKitColor>? = colors

fun getImages(context: BrandKitContext): LongSparseArray<List<BrandKitImage>> = context.images

@JvmName("getImagesOf")
fun BrandKitContext.getImages(): LongSparseArray<List<BrandKitImage>> = images

fun getLogos(context: BrandKitContext): LongSparseArray<List<BrandKitLogo>> = context.logos

@JvmName("getLogosOf")
fun BrandKitContext.getLogos(): LongSparseArray<List<BrandKitLogo>> = logos

fun getIcons(context: BrandKitContext): LongSparseArray<List<BrandKitIcon>> = context.icons

@JvmName("getIconsOf")
fun BrandKitContext.getIcons(): LongSparseArray<List<BrandKitIcon>> = icons

fun getTexts(context: BrandKitContext): LongSparseArray<List<BrandKitText>> = context.texts

@JvmName("getTextsOf")
fun BrandKitContext.getTexts(): LongSparseArray<List<BrandKitText>> = texts

fun getFolders(context: BrandKitContext): LongSparseArray<List<BrandKitFolder>> = context.folders

@JvmName("getFoldersOf")
fun BrandKitContext.getFolders(): LongSparseArray<List<BrandKitFolder>> = folders

fun getPalettes(context: BrandKitContext): List<BrandKitPalette>? = context.palettes

fun getContent(context: BrandKitContext): List<BrandKitContent>? = context.content

/** The brand kit fonts; null until they are loaded. */
fun getFonts(context: BrandKitContext): MutableList<BrandKitFont>? =
    (if (context.isCompany) Cache.companyFonts else Cache.userFonts)?.toMutableList()

fun getBrandKitFonts(context: BrandKitContext) = getFonts(context)

/** The families of the brand kit fonts; null until they are loaded. */
fun getFontFamilies(context: BrandKitContext): MutableList<FontFamily>? =
    (if (context.isCompany) Cache.companyFontFamilies else Cache.userFontFamilies)?.toMutableList()

fun getBrandKitFontFamilies(context: BrandKitContext) = getFontFamilies(context)

val BrandKitContext.cachedFonts: List<BrandKitFont>? get() = getFonts(this)

val BrandKitContext.cachedFontFamilies: List<FontFamily>? get() = getFontFamilies(this)

/** Replaces the brand kit fonts of [context]. */
fun setFonts(context: BrandKitContext, fonts: List<BrandKitFont>) {
    context.fonts = fonts
}

@JvmName("setFontsOf")
fun BrandKitContext.setFonts(fonts: List<BrandKitFont>) = setFonts(this, fonts)

/** Replaces the families of the brand kit fonts of [context]. */
fun setFontFamilies(context: BrandKitContext, families: List<FontFamily>) {
    context.fontFamilies = families
}

/** Replaces the families with those of [fonts], and returns the fonts. */
@JvmName("setFontFamiliesOf")
fun BrandKitContext.setFontFamilies(fonts: List<BrandKitFont>): List<BrandKitFont> {
    fontFamilies = fontFamiliesFor(fonts)
    return fonts
}

// Pagination state, by list or by data key (see PaginationData).

fun getPaginationData(recycler: Recycler<*>): PaginationData = recycler.paginationData

@JvmName("getPaginationDataOf")
fun Recycler<*>.getPaginationData(): PaginationData = paginationData

fun getPaginationDataFor(dataKey: String): PaginationData = dataKey.paginationData

val String.paginationDataFor: PaginationData get() = paginationData
