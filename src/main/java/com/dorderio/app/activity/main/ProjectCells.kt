package com.dorderio.app.activity.main

import android.widget.ImageView
import com.dorderio.app.model.Project

/*
 * What the project lists ask of a design's cell ([ProjectViewHolder]) under their own names.
 */

/** The cell's cover image, which the editor's opening animation starts from; see [ProjectViewHolder.ivCover]. */
val ProjectViewHolder.coverImage: ImageView
    get() = ivCover

/**
 * Runs [action] with [project] once its details are there, with [andPdfPages] the pages of a raw
 * PDF too (read through this cell, which shows the progress), fetched from the server when
 * [downloadIfMissing]; see [ProjectViewHolder.withProjectDetails].
 */
fun ProjectViewHolder.loadPdfPages(project: Project, andPdfPages: Boolean, downloadIfMissing: Boolean, action: (Project) -> Unit) =
    withProjectDetails(project, andPdfPages, downloadIfMissing) { (it as? Project)?.let(action) }
