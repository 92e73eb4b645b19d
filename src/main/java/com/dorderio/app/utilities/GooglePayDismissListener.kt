package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.flyers.R

class GooglePayDismissListener(private val pay: GooglePay) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        // Dismissing the payment dialog always shows the cancellation toast, even when the
        // activity stays open.
        showContextToastRes(pay.activity, R.string.request_cancelled)
        // Only close the screen when the activity itself is the payment host
        if (pay == pay.activity)
            pay.activity?.finish()
    }
}
