package com.dorderio.app.utilities

import android.content.Context

/** Signs the user out from [context] the way [flow] asks; see [Context.logOut]. */
fun logOut(context: Context, flow: LogOutFlow = LogOutFlow.LOGIN_FAILURE) = context.logOut(flow)
