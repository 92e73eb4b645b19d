package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

/** The snapshot of the sticker before the recorded action ([StickerViewEditorActivity.StickerActionRecord.old]) */
var StickerViewEditorActivity.StickerActionRecord.oldElement: EditorElement?
    get() = old
    set(value) {
        old = value
    }

/** The snapshot of the sticker after the recorded action ([StickerViewEditorActivity.StickerActionRecord.new]) */
var StickerViewEditorActivity.StickerActionRecord.newElement: EditorElement?
    get() = new
    set(value) {
        new = value
    }

/** Where undoing the recorded action puts the sticker back ([StickerViewEditorActivity.StickerActionRecord.oldIndex]) */
val StickerViewEditorActivity.StickerActionRecord.undoIndex: Int
    get() = oldIndex

/** Where redoing the recorded action puts the sticker ([StickerViewEditorActivity.StickerActionRecord.newIndex]) */
val StickerViewEditorActivity.StickerActionRecord.redoIndex: Int
    get() = newIndex
