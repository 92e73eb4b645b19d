package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

// What the landing page offers, as the remote configuration (`landing`, `auth`) decides it.

/** True when the landing page shows the app's name under its logo (`landing.show_app_name`, on unless it says otherwise) */
val isAppNameShown: Boolean
    get() = Dorderio.appConfig?.optJSONObject("landing")?.optBoolean("show_app_name", true) ?: true

/** True when continuing as a guest asks the user to accept the terms first (`auth.guest_terms`, on unless it says otherwise) */
val requiresGuestTerms: Boolean
    get() = Dorderio.appConfig?.optJSONObject("auth")?.optBoolean("guest_terms", true) ?: true
