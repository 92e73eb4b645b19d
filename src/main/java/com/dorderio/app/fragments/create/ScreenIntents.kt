package com.dorderio.app.fragments.create

import android.content.Intent
import common.ScreenId

/** An intent that opens this screen ([ScreenId.toIntent]); the caller sets the activity to start */
fun ScreenId.newIntent(): Intent = toIntent()
