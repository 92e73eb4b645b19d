package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/**
 * True when this build offers animated designs (page animations, exports as video): not the PDF
 * app, unless the remote configuration turns animations off (`animation.enabled`).
 */
val isAnimationEnabled: Boolean
    get() = !isPdfFlavor && Dorderio.appConfig?.optJSONObject("animation")?.optBoolean("enabled", true) != false
