/*
 * When invoked with any Context, hands the callback a null part and the stored error.
 */
package com.dorderio.app.model

import android.content.Context

class ReplaceAudioFailure(
    private val callback: (VideoPart?, Throwable?) -> Unit,
    private val t: Throwable?
) : Function1<Context, Unit> {
    override fun invoke(p1: Context) {
        callback(null, t)
    }
}
