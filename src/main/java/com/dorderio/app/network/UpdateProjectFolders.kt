/*
 * Sends an Event named cmdUpdateProjectFolders; it takes no input and returns nothing.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Event

fun updateProjectFolders() {
    Event("cmdUpdateProjectFolders").send()
}
