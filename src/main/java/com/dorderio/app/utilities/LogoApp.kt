package com.dorderio.app.utilities

/** True in the Logo app ([MicroApp.LOGO]) for a user with pro access ([hasProAccess]) */
val isLogoAppPro: Boolean
    get() = currentMicroApp() == MicroApp.LOGO && hasProAccess
