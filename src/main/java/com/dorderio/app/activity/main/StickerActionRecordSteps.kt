package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker

/*
 * The steps of undoing and redoing a recorded sticker action ([StickerViewEditorActivity.StickerActionRecord]),
 * each holding what its callbacks ([UndoOnEditor], [UndoReplaceOnEditor], [RedoOnEditor],
 * [RedoReplaceOnEditor]) work on once the sticker of a snapshot has been made.
 */

/** Undoing a removal: the sticker made from the old snapshot goes back at [StickerViewEditorActivity.StickerActionRecord.undoIndex] */
internal class StickerActionRecordUndo1(val owner: StickerViewEditorActivity.StickerActionRecord)

/** Undoing a change: the sticker made from the old snapshot takes the place of [newSticker], the one shown now */
internal class StickerActionRecordUndo2(val owner: StickerViewEditorActivity.StickerActionRecord, val newSticker: Sticker?)

/** Redoing an addition: the sticker made from the new snapshot goes back at [StickerViewEditorActivity.StickerActionRecord.redoIndex] */
internal class StickerActionRecordRedo1(val owner: StickerViewEditorActivity.StickerActionRecord)

/** Redoing a change: the sticker made from the new snapshot takes the place of [oldSticker], the one shown now */
internal class StickerActionRecordRedo2(val owner: StickerViewEditorActivity.StickerActionRecord, val oldSticker: Sticker?)
