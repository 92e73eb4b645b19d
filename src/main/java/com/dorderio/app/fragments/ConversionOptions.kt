package com.dorderio.app.fragments

import com.dorderio.app.model.FileAction
import com.dorderio.app.model.SecurityAction
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService

/**
 * Whether converting from this format is free for every user: pictures are, documents (Word,
 * PowerPoint, Illustrator) are not and count as a use.
 */
val ConvertToPdfService.Format.isFree: Boolean
    get() = this == ConvertToPdfService.Format.JPG || this == ConvertToPdfService.Format.PNG

/**
 * Whether the action comes with a plan of this app or the PDF plan: the organizing tools (split,
 * merge, shrink) do; converting a PDF to other formats needs the pro plan.
 */
val PdfConvertService.Action.availableForFree: Boolean
    get() = this == PdfConvertService.Action.SPLIT_PDF || this == PdfConvertService.Action.MERGE_PDF ||
        this == PdfConvertService.Action.SHRINK_PDF

/** The action's name as shown to the user ([PdfConvertService.Action.getLabel]) */
val PdfConvertService.Action.title: String
    get() = getLabel()

/** Whether the action takes the protection off a PDF rather than putting it on */
val SecurityAction.removesProtection: Boolean
    get() = this == SecurityAction.UNLOCK_PDF

/** The action a status' [fileAction] offers to run on the file, when it is one; else null */
fun PdfConvertService.Action.Companion.fromFileAction(fileAction: FileAction?): PdfConvertService.Action? =
    fileAction?.let { action -> PdfConvertService.Action.values().firstOrNull { it.name == action.name } }
