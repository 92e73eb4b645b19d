package com.dorderio.app.widget

import com.dorderio.app.model.Design
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.hasSchedulerAccess

// What the conditions of the options of designs and scheduled posts (Action1 … Action28) read.

/** Whether the PDF can be edited: the user's plan, or the free trial of PDFs; see [Project.canEditPdf]. */
fun Project.canEditPdf(): Boolean = canEditPdf

/** A scheduled post that went out already can't be changed any more. */
val Design.isLocked: Boolean
    get() = posted

/** Whether the user may change a scheduled post: they hold the scheduler (or pro). */
fun Design.unlock(): Boolean = hasSchedulerAccess
