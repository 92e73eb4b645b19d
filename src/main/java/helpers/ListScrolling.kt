package helpers

import androidx.recyclerview.widget.RecyclerView

/**
 * Sets up how this list scrolls: with [fixedSize], its size doesn't change with its items (a
 * carousel); with [nestedScrolling], it scrolls along with the screen around it.
 */
fun RecyclerView.setupScrolling(fixedSize: Boolean, nestedScrolling: Boolean) {
    setHasFixedSize(fixedSize)
    isNestedScrollingEnabled = nestedScrolling
}
