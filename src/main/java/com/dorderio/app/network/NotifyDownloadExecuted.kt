/*
 * Lets any Context trigger onDownloadExecuted, passing itself as the context.
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.utilities.onDownloadExecuted

fun Context.notifyDownloadExecuted() = onDownloadExecuted(this)
