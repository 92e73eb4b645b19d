package com.dorderio.app

import android.app.Activity
import androidx.core.splashscreen.SplashScreen

/** Installs the splash screen of [activity] (the library's `Activity.installSplashScreen()`), before it sets its content */
fun SplashScreen.Companion.installSplashScreen(activity: Activity): SplashScreen = activity.installSplashScreen()
