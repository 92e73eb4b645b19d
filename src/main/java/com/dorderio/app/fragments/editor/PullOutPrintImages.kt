/*
 * Shows the result of an image-quality check for a print order inside a pull-out picker, and keeps
 * the picker sized to its content. The tri-state passed field drives the screen: null means the
 * check is running, and true or false is its outcome. updateUi redraws the status box, message,
 * icon and buttons from that field. The check is requested over the event bus in initContent, and
 * its start and finish arrive in onEventMainThread. The outcome survives recreation through the
 * saved-state key PASSED, and view lookups go through a per-view cache that onDestroyView empties.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.LayoutRes
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.onChanged as onLaidOutWithFragment
import com.dorderio.core.util.setProgressVisibility
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import extensions.isActive as isUsable
import ui.tint
import com.dorderio.app.model.PrintOrder
import resources.color
import resources.getString as formatString

class PullOutPrintImages : ScreenFragment() {
    override val screen = Screen.PULL_OUT_PRINT_IMAGES

    private lateinit var order: PrintOrder
    /**
     * Null while a check is pending, then the outcome; every branch of updateUi and
     * onEventMainThread keys off this value.
     */
    private var passed: Boolean? = null
    /**
     * Last content height sent to the picker, so the same height is not posted twice in a row.
     */
    private var lastHeight = 0

    /**
     * Created lazily by findChildView and emptied by clearViews.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Gives the deserializer the full PrintOrder type as a Gson TypeToken.
     */
    class OrderTypeToken : TypeToken<PrintOrder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        com.dorderio.app.utilities.registerToEventBus(this) // hears the check's start and result (onEventMainThread)

        /**
         * An order missing from the arguments becomes an empty PrintOrder rather than null.
         */
        order = arguments?.getDeserialized<PrintOrder>("argPrintOrder", OrderTypeToken()) ?: PrintOrder()
        /**
         * Only a saved PASSED key restores an outcome; without it the field stays null, so the
         * screen counts as pending and initContent starts a new check.
         */
        passed = if (savedInstanceState?.containsKey("PASSED") == true) savedInstanceState.getBoolean("PASSED") else passed
    }

    @get:LayoutRes
    override val layoutId get() = R.layout.fragment_pull_out_print_images

    private fun updateUi() {
        findChildView(R.id.progressLoading)?.setProgressVisibility(if (passed == null) View.VISIBLE else View.GONE)

        if (passed != null)
            findChildView(R.id.progressLoading)?.apply { visibility = View.GONE }

        (findChildView(R.id.rlStatus) as RelativeLayout?)?.setBackgroundResource(
            when (passed) {
                // Each branch sets up the child views and then yields the background drawable that
                // is applied to rlStatus.
                true -> {
                    (findChildView(R.id.ivIcon) as com.dorderio.core.view.ImageView?)?.visibility = View.VISIBLE
                    (findChildView(R.id.bSkip) as com.dorderio.core.view.Button?)?.visibility = View.GONE
                    (findChildView(R.id.bContinue) as com.dorderio.core.view.Button?)?.apply {
                        visibility = View.VISIBLE
                        // On a pass Skip is hidden and Continue forwards its click to Skip, so
                        // Continue still starts the bleed check that initContent sets on bSkip.
                        setOnClickListener { (findChildView(R.id.bSkip) as com.dorderio.core.view.Button?)?.callOnClick() }
                        setText(R.string.action_continue)
                    }
                    (findChildView(R.id.tvMessage) as com.dorderio.core.view.TextView?)?.setText(R.string.your_images_are_high_quality_and_will_look_clear_and_sharp_when_printed)
                    (findChildView(R.id.ivIcon) as com.dorderio.core.view.ImageView?)?.tint = color(R.color.green)
                    (findChildView(R.id.ivIcon) as com.dorderio.core.view.ImageView?)?.setImageResource(R.drawable.ic_done_24dp)
                    R.drawable.rectangle_success_rounded
                }
                false -> {
                    (findChildView(R.id.ivIcon) as com.dorderio.core.view.ImageView?)?.visibility = View.VISIBLE
                    (findChildView(R.id.bSkip) as com.dorderio.core.view.Button?)?.visibility = View.VISIBLE
                    (findChildView(R.id.bContinue) as com.dorderio.core.view.Button?)?.apply {
                        visibility = View.VISIBLE
                        // On a failure Continue is relabelled Fix and closes the picker, while the
                        // visible Skip button still starts the bleed check.
                        setOnClickListener(HidePickerClickListener.instance)
                        setText(R.string.fix)
                    }
                    (findChildView(R.id.tvMessage) as com.dorderio.core.view.TextView?)?.setText(R.string.your_images_are_low_quality_and_will_look_blurry_or_pixelated_when_printed)
                    (findChildView(R.id.ivIcon) as com.dorderio.core.view.ImageView?)?.tint = color(R.color.error)
                    (findChildView(R.id.ivIcon) as com.dorderio.core.view.ImageView?)?.setImageResource(R.drawable.ic_exclamation_24dp)
                    R.drawable.rectangle_failure_rounded
                }
                else -> {
                    (findChildView(R.id.ivIcon) as com.dorderio.core.view.ImageView?)?.visibility = View.INVISIBLE
                    (findChildView(R.id.bSkip) as com.dorderio.core.view.Button?)?.visibility = View.GONE
                    (findChildView(R.id.bContinue) as com.dorderio.core.view.Button?)?.visibility = View.INVISIBLE
                    (findChildView(R.id.tvMessage) as com.dorderio.core.view.TextView?)?.setText(R.string.loading)
                    // While pending, the icon and Continue are made invisible rather than gone, so
                    // they keep their layout space.
                    R.drawable.rectangle_neutral_rounded
                }
            }
        )

        // Pass the content height on to the pull-out picker whenever it changes
        if (passed == null) {
            (findChildView(R.id.rlContent) as RelativeLayout?)?.onLaidOutWithFragment(this) {
                // Whenever the listener fires, the height is posted only if it changed; for
                // example, lastHeight 0 and a height of 240 posts 240, and a later 240 posts
                // nothing.
                val height = this.height

                if (height != lastHeight) {
                    lastHeight = height
                    Event("cmdSetPullOutPickerHeight", height).post(0)
                }
            }
        } else {
            // After a result, the height is read once after a 100 ms delay, giving the changed
            // views time to lay out; lastHeight 240 and a new height of 310 posts 310 and stores
            // it, while an unchanged height or a missing view posts nothing.
            fun height() = (findChildView(R.id.rlContent) as RelativeLayout?)?.height?.takeIf { it != lastHeight }?.also {
                lastHeight = it
                Event("cmdSetPullOutPickerHeight", it).post(0)
            }

            runDelayed(100) { height() }
        }
    }

    /**
     * The step text defaults to step 1 of 3 when the arguments lack the counters.
     */
    override fun initContent(savedInstanceState: Bundle?) {
        (findChildView(R.id.tvStep) as com.dorderio.core.view.TextView).text = formatString(R.string.step_d1_of_d2, arguments?.getInt("argPrintStepCurrent", 1) ?: 1, arguments?.getInt("argPrintStepTotal", 3) ?: 3)

        updateUi()

        if (passed == null)
            // Only a pending screen asks for a check, so a restored outcome is not checked again;
            // the first id in the order's details is the result id, and null details, null ids or
            // an empty list throw here.
            Event("cmdCheckImageQuality", argForResultId = order.details!!.ids!!.first()).post(0)

        (findChildView(R.id.bSkip) as com.dorderio.core.view.Button).setOnClickListener(BleedCheckClickListener.instance)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Storing only a known outcome and removing the key otherwise keeps the rule that onCreate
        // relies on: no key means pending.
        if (passed != null)
            outState.putBoolean("PASSED", passed!!)
        else
            outState.remove("PASSED")
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate, so events are heard for the fragment's whole
        // lifetime and not only while its view exists.
        com.dorderio.app.utilities.unregisterFromEventBus(this)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptying the cache stops views of the destroyed hierarchy from being returned after the
        // view is recreated.
        clearViews()
    }

    class HidePickerClickListener : View.OnClickListener {
        companion object {
            /**
             * One shared instance serves every click, since the listener holds no state.
             */
            val instance = HidePickerClickListener()
        }

        override fun onClick(v: View) {
            Event("cmdHidePullOutPicker").post(0)
        }
    }

    class BleedCheckClickListener : View.OnClickListener {
        companion object {
            val instance = BleedCheckClickListener()
        }

        override fun onClick(v: View) {
            Event("cmdStartBleedCheck").post(0)
        }
    }

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        when {
            event.command == "cmdCheckImageQualityStarted" && isUsable() -> {
                // A confirmed pass is kept when another check starts.
                if (passed == true) return

                findChildView(R.id.progressLoading)?.setProgressVisibility(View.VISIBLE)
                (findChildView(R.id.ivIcon) as com.dorderio.core.view.ImageView?)?.visibility = View.INVISIBLE

                // After a failure the state goes back to pending, so updateUi shows the loading
                // look and attaches the height listener again.
                if (passed == false) {
                    passed = null
                    updateUi()
                }
            }

            event.command == "cmdCheckImageQualityFinished" && isUsable() -> {
                Event("cmdPrintPullOutPickerStillAlive").post(0)

                // A missing flag counts as a failure, because only an explicit true passes.
                passed = event.flag == true

                updateUi()
            }
        }
    }

    // View caching ----------------------------------------------------------------------------------------------------

    fun findChildView(id: Int): View? {
        // Lookups that find nothing return null without being cached, so they are retried on the
        // next call; found views stay cached until clearViews.
        if (viewCache == null) viewCache = HashMap()
        var v = viewCache!![id]
        if (v == null) {
            v = view?.findViewById<View>(id) ?: return null
            viewCache!![id] = v
        }
        return v
    }

    override fun clearViews() {
        viewCache?.clear()
    }
}
