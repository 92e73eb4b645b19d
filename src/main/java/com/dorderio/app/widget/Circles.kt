package com.dorderio.app.widget

import android.view.View
import android.view.ViewGroup
import resources.dp
import java.util.Random
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

interface Circles {

    val placedCircles: MutableList<Circle>
        get() = bubbles

    /** Same as [placedCircles]; an implementer keeps its circles under one of the two names */
    val bubbles: MutableList<Circle>
        get() = placedCircles

    /** [placeCircle] in this view */
    fun View.getRandomAdjacentCircle(straightness: Double): Circle = placeCircle(this, straightness)

    /**
     * Returns the two circles of the given [radius] that touch both [first] and [second],
     * found as the intersection points of the two circles grown by [radius].
     */
    fun tangentCircles(first: Circle, second: Circle, radius: Double): Pair<Circle, Circle> {
        val x1 = first.rX
        val y1 = first.rY
        val r1 = first.radius + radius
        val x2 = second.rX
        val y2 = second.rY
        val r2 = second.radius + radius
        val dx = x1 - x2
        val dy = y1 - y2
        val distance = sqrt(dy * dy + dx * dx)
        val r1Squared = r1 * r1
        val a = (distance * distance + (r1Squared - r2 * r2)) / (2 * distance)
        val h = sqrt(r1Squared - a * a)
        val x2MinusX1 = x2 - x1
        val midX = a * x2MinusX1 / distance + x1
        val y2MinusY1 = y2 - y1
        val midY = a * y2MinusY1 / distance + y1
        val offsetX = y2MinusY1 * h / distance
        val offsetY = h * x2MinusX1 / distance
        return Pair(Circle(midX + offsetX, midY - offsetY, radius), Circle(midX - offsetX, midY + offsetY, radius))
    }

    /**
     * Finds a free spot for a new circle whose diameter is [straightness] times the available width,
     * adds it to [placedCircles] and returns it. The allowed protrusion past the sides grows with every failed attempt.
     */
    fun placeCircle(view: View, straightness: Double): Circle = view.run {
        val availableWidth = width - paddingLeft - paddingRight
        val diameter = availableWidth * straightness
        // Tangent candidates touch exactly, so this 1dp slack keeps rounding error from rejecting
        // them.
        val overlapTolerance = 1f.dp.toDouble()

        var protrusionToleranceLeft = 0
        var protrusionToleranceRight = 0
        var tangentsExhausted = false

        fun Circle.inBoundsAndNoOverlap(): Boolean {
            // 1. Edge of view bounds (allowing the current protrusion on each side)
            if (-protrusionToleranceLeft <= rX - radius && rX + radius <= availableWidth + protrusionToleranceRight && rY - radius >= 0) {
                // 2. Overlap with another circle
                val bounds = placedCircles
                val allNot = bounds.none { c ->
                    val distCX: Double = rX - c.rX
                    val distCY: Double = rY - c.rY
                    val dist = hypot(distCX, distCY)
                    val minDist = radius + c.radius - overlapTolerance
                    dist < minDist
                }
                if (allNot) // No intersection means the new circle position is valid
                    return true
            }

            return false
        }

        val radius = diameter / 2

        fun nextCircle(): Circle? = when {
            // The first circle is centred horizontally and touches the top.
            placedCircles.isEmpty() -> Circle(availableWidth / 2.0, radius, radius)
            // Uses pair tangents only when at least two circles exist and the protrusion allowance
            // has not yet exceeded a diameter on both sides. Otherwise it falls back to random
            // touching spots.
            placedCircles.size != 1 && !tangentsExhausted && !(min(protrusionToleranceLeft, protrusionToleranceRight) > diameter) -> {
                // Candidates touching two placed circles at once
                val pairs = linkedSetOf<Pair<Circle, Circle>>()
                // Every unordered pair once: n circles give n(n-1)/2 pairs.
                placedCircles.dropLast(1).forEachIndexed { i, first ->
                    for (second in placedCircles.drop(i + 1)) {
                        pairs.add(first to second)
                    }
                }

                val possibleCircles = ArrayList<Circle>()

                fun Circle.addIfInBoundsAndNoOverlap() {
                    if (inBoundsAndNoOverlap()) {
                        possibleCircles.add(this)
                    }
                }

                for ((first, second) in pairs) {
                    val candidates = tangentCircles(first, second, radius)
                    candidates.first.addIfInBoundsAndNoOverlap()
                    candidates.second.addIfInBoundsAndNoOverlap()
                }

                // Null makes the caller widen the protrusion allowance and retry.
                if (possibleCircles.isNotEmpty()) possibleCircles[random.nextInt(possibleCircles.size)] else null
            }
            else -> {
                // Fallback spots must fit inside the content width with no protrusion.
                protrusionToleranceLeft = 0
                protrusionToleranceRight = 0
                var circle: Circle? = null
                while (circle == null) {
                    for (previous in placedCircles) {
                        // Random spot touching a placed circle
                        val distance = previous.radius + radius
                        // Whole-degree angles only. Offsets are truncated towards zero, so a
                        // candidate can sit slightly closer than touching.
                        val rotation = Math.toRadians(random.nextInt(360).toDouble())
                        val cx = previous.rX + (cos(rotation) * distance).toInt()
                        val cy = previous.rY + (sin(rotation) * distance).toInt()
                        val candidate = Circle(cx, cy, radius)
                        if (candidate.inBoundsAndNoOverlap()) {
                            circle = candidate
                            break
                        }
                    }
                }
                circle
            }
        }

        var circle: Circle? = null
        // Every miss lets the next attempt protrude one more padding width on each side.
        while (circle == null) {
            circle = nextCircle()
            protrusionToleranceLeft += paddingLeft
            protrusionToleranceRight += paddingRight
            // A side without padding never widens its allowance, so pair tangents are not retried.
            if (min(paddingLeft, paddingRight) <= 0) tangentsExhausted = true
        }
        placedCircles.add(circle!!)
        circle!!
    }

    class Circle(val rX: Double, val rY: Double, val radius: Double) {

        fun applyLayout(params: ViewGroup.MarginLayoutParams) {
            params.height = (radius * 2).toInt()
            params.width = params.height
            // Margins put the square box's top-left at centre minus radius. Truncation can shift
            // it by under a pixel.
            params.marginStart = (rX - radius).toInt()
            params.topMargin = (rY - radius).toInt()
        }
    }

    companion object {
        val random = Random()
        val SQRT_2 = sqrt(2.0)

        /** The constants of the circles (this companion), as some callers name them */
        val constants: Companion
            get() = this
    }
}
