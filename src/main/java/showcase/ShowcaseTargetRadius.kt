package showcase

/** Makes the circle [radiusDp] dp wide around the target's centre, rounded down to whole dp */
fun ShowcaseTarget.targetRadius(radiusDp: Float): ShowcaseTarget = targetRadius(radiusDp.toInt())
