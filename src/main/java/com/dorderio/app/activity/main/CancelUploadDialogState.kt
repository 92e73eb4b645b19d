package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

/**
 * The question whether to cancel the uploads still running in [editor] or wait for them:
 * [cancelled] records the choice, [deletingIds] the uploads whose elements go, [onCancel] runs
 * after cancelling ([CancelUploadConfirmAction]).
 */
class CancelUploadDialogState(
    val editor: DesignEditorActivity,
    val cancelled: Ref.BooleanRef,
    val deletingIds: MutableCollection<String>,
    val onCancel: () -> Unit
)
