package com.dorderio.app.utilities

import android.content.Context

/** Reads the credit balance of the user again after a payment; see [Context.fetchCredit]. */
fun updateCredits(context: Context?) = context.fetchCredit()
