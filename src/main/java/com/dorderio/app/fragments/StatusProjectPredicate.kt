/*
 * Matches the Project whose encodedId equals the status's encodedProjectId. The safe cast makes
 * non-Project items compare as null.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import com.dorderio.app.model.ListItem
import com.dorderio.app.model.PdfImportStatus as ProjectStatus

class StatusProjectPredicate(private val status: ProjectStatus) : (ListItem) -> Boolean {

    override fun invoke(item: ListItem): Boolean =
            (item as? Project)?.encodedId == status.encodedProjectId
}
