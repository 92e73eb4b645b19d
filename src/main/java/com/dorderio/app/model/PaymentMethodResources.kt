package com.dorderio.app.model

/** The string resource of this method's name. */
val PaymentMethod.titleRes: Int get() = titleId ?: 0

/** The drawable resource of this method's icon. */
val PaymentMethod.iconRes: Int get() = iconId ?: 0
