/*
 * Sends a COLLECTION cmdAutomationSuccess event carrying the folder id, which may be null.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.Event

fun notifyFolderAutomationSuccess(folderId: Long?) {
    Event("cmdAutomationSuccess", type = AutomationType.COLLECTION, itemId = folderId).send()
}
