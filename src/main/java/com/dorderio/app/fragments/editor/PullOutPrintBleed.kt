/*
 * Shows the bleed step of the print flow inside a pull-out picker: step numbering, a mirror-edges
 * checkbox and a continue button, all reporting to the rest of the app through posted Events.
 * onCreate parses the print order from the arguments before onCreateView calls checkBleed, which
 * needs the order's design. A layout listener reports height changes so the picker can resize, and
 * continue hides the picker and repeats the bleed check after a delay.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.getJson
import com.dorderio.core.util.onChanged as layoutChanges
import com.dorderio.core.view.Button
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import common.ScreenId
import resources.getString as formattedString
import com.dorderio.app.model.PrintOrder

class PullOutPrintBleed : ScreenFragment() {
    override val screen: ScreenId = Screen.PULL_OUT_PRINT_BLEED

    override val layoutId: Int get() = R.layout.fragment_pull_out_print_bleed

    /**
     * Holds no state, so a single shared instance serves every checkbox; each change posts
     * cmdMirrorEdges with the checked state.
     */
    class BleedCheckedListener private constructor() : CompoundButton.OnCheckedChangeListener {
        companion object {
            val instance = BleedCheckedListener()
        }

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            Event("cmdMirrorEdges", arg2 = isChecked).post3(0L)
        }
    }

    private lateinit var order: PrintOrder
    
    private var lastLayoutHeight = 0

    companion object {
        const val ZERO = 0
    }

    /**
     * Without arguments the step text reads as step 2 of 3.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        (findView(R.id.tvStep) as TextView).text = formattedString(
            R.string.step_d1_of_d2,
            arguments?.getInt("argPrintStepCurrent", 2) ?: 2,
            arguments?.getInt("argPrintStepTotal", 3) ?: 3
        )

        (findView(R.id.rlContent) as RelativeLayout?)?.layoutChanges(this) {
            val height = this.height

            // Only real changes are posted; e.g. three layouts at 480 px post a single height
            // event.
            if (height != lastLayoutHeight) {
                lastLayoutHeight = height
                Event("cmdSetPullOutPickerHeight", height).post3(0L)
            }
        }

        // The saved state restores the checkbox after recreation, so the argument applies only on
        // first creation; setting it before the listener is attached posts no cmdMirrorEdges.
        if (savedInstanceState == null)
            (findView(R.id.cbMirrorEdges) as CheckBox).isChecked = arguments?.getBoolean("argPrintMirrorEdges") ?: false

        (findView(R.id.cbMirrorEdges) as CheckBox).setOnCheckedChangeListener(BleedCheckedListener.instance)

        checkBleed()

        (findView(R.id.bContinue) as Button).setOnClickListener {
            Event("cmdHidePullOutPicker").post3(0L)
            // The recheck waits 100 ms after the hide event is posted.
            runDelayed(100L) {
                checkBleed()
            }
        }
    }

    fun checkBleed() {
        // Throws if the order has no design or its ids are null, and first() throws on an empty
        // list; the design's first id is the result target.
        val design = order.design!!
        Event(
            "cmdCheckBleed",
            argForResultId = design.ids!!.first()
        ).post3(0L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing argument falls back to a default PrintOrder.
        order = arguments?.getJson(
            "argPrintOrder",
            object : TypeToken<PrintOrder>() {}
        ) ?: PrintOrder()
    }
    
    private var viewCache = mutableMapOf<Int, View?>()
    
    /**
     * A null lookup is not kept, because getOrPut recomputes null entries.
     */
    fun findView(id: Int): View? = viewCache.getOrPut(id) { view?.findViewById(id) }
    
    override fun clearViewCache() { viewCache.clear() }
    
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
