/*
 * Opens a folder by redirect, passing the id and the name joined by a colon, for example
 * 42:Invoices.
 */
package com.dorderio.app.utilities

import com.dorderio.app.utilities.DesignRedirect as RedirectTarget
import android.content.Context
import com.dorderio.app.model.ProjectFolder as Folder

private fun Context.navigateToFolder(folderId: Long, folder: Folder) = RedirectTarget.OPEN_FOLDER.redirect(this,
    "$folderId:${folder.name}", source = "auto_create")
