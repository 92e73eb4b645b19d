package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import kotlin.jvm.internal.Ref

/**
 * What the prompt of [StickerViewEditorActivity.addOrReplaceSvgStickerWithConfirmation] decides
 * on ([SvgStickerConfirmAction]): the [media] to add in [activity], the PNG version to fall back
 * to ([pngUrl]), and whether the user asked for a recolourable SVG ([acceptedSvgTerms], set by the
 * prompt's checkbox).
 */
internal class AddOrReplaceSvgStickerWithConfirmation1(
    val activity: StickerViewEditorActivity,
    val media: Media,
    val pngUrl: String?,
    val acceptedSvgTerms: Ref.BooleanRef = Ref.BooleanRef()
)
