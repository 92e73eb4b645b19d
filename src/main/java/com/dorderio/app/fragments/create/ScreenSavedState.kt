package com.dorderio.app.fragments.create

import android.os.Bundle
import com.dorderio.core.fragment.ScreenFragment

/** The state this screen was made again from ([ScreenFragment.restoredState]); null on a fresh start */
val ScreenFragment.savedState: Bundle?
    get() = restoredState
