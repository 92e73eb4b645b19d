package l

import androidx.recyclerview.widget.LinearSnapHelper

/** Kotlin's runtime checks (kotlin.jvm.internal.Intrinsics) under their shortened names */
object a_2 {
    /** Throws for a lateinit property read before it was set, naming [propertyName] */
    @JvmStatic
    fun t(propertyName: String): Nothing =
        throw UninitializedPropertyAccessException("lateinit property $propertyName has not been initialized")
}

/** A snap helper that settles a scrolled list on the item nearest the centre */
typealias b_2 = LinearSnapHelper
