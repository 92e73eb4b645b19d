package com.dorderio.app.utilities

import android.Manifest
import android.os.Build
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.assertPermissions

/** The request code of the storage permissions [checkStorageAccess] asks for. */
const val STORAGE_ACCESS_REQUEST = 5002

/**
 * Runs [block], which picks or writes the user's files, once the app may reach them: at once from
 * Android 10 on, where the system's file picker needs no permission, and below it when the storage
 * permissions are held. Else they are asked for ([STORAGE_ACCESS_REQUEST]); the screen tries again
 * once they are given.
 */
fun ToolbarActivity.checkStorageAccess(block: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
        assertPermissions(STORAGE_ACCESS_REQUEST, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    )
        block()
}
