package com.dorderio.app.utilities

/** True while the signed-in user holds the PDF plan ([PLAN_PDF]) itself; see [hasPdfOrPremiumAccess] for what premium adds. */
val hasPdfPlan: Boolean
    get() = hasPlan(PLAN_PDF)
