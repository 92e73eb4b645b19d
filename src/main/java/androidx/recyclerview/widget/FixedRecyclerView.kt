package androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.R
import logging.Logger2 as ErrorReporter
import com.dorderio.core.util.childViews
import java.lang.reflect.Field
import java.util.concurrent.CancellationException

/**
 * [RecyclerView] that can report no pending layout request on demand and that swaps in a [FixedViewFlinger]
 * which catches crashes thrown while flinging.
 */
open class FixedRecyclerView @JvmOverloads constructor(
    context: Context, set: AttributeSet? = null, defStyleAttr: Int = R.attr.recyclerViewStyle
) : RecyclerView(context, set, defStyleAttr) {

    var forceIsLayoutRequestedFalse = false

    /**
     * While the flag is set, this reports false even when a layout is pending.
     */
    override fun isLayoutRequested() = !forceIsLayoutRequestedFalse && super.isLayoutRequested()


    companion object {
        private var mViewFlinger: Field? = null
        private var mViewFlingerInaccessible = false

        /** Reflective handle on [RecyclerView]'s private flinger field, looked up once; null if it can't be accessed. */
        private val mViewFlingerGetter: Field?
            get() {
                if (mViewFlingerInaccessible) return null

                if (mViewFlinger == null)
                    try {
                        mViewFlinger = RecyclerView::class.java.getDeclaredField("mViewFlinger").apply {
                            isAccessible = true
                        }
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e

                        ErrorReporter.w(6, e)
                        // Remembering the failure stops the lookup from being retried, and the
                        // warning from being logged again, for every new instance.
                        mViewFlingerInaccessible = true
                    }

                return mViewFlinger
            }
    }

    init {
        // This runs after the RecyclerView constructor, so it replaces the flinger that
        // constructor built; if the field can't be reached, the stock flinger stays.
        mViewFlingerGetter?.run { set(this@FixedRecyclerView, FixedViewFlinger()) }
    }

    private inner class FixedViewFlinger : ViewFlinger() {
        override fun run() {
            try {
                super.run()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e

                ErrorReporter.f(Exception("Prevented crash inside ViewFlinger.run", e))

                try {
                    // Halts the fling that failed. A failure here is only logged, so nothing but
                    // cancellation escapes run.
                    stop()
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e

                    ErrorReporter.w(6, e)
                }
            }
        }
    }

    /** Only reports whether one of the child views currently holds focus. */
    override fun restoreDefaultFocus() =
        childViews().any { it.isFocused }
}
