package com.dorderio.app.activity.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import ui.color
import ui.dp
import ui.dpInt
import ui.stringRes
import com.dorderio.app.model.EditorElement
import com.dorderio.app.utilities.test.editor
import com.dorderio.app.widget.NestedScrollViewBehavior
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.util.decapitalizedLocaleIndependent
import com.dorderio.core.util.inflate
import com.dorderio.flyers.R
import actions.ElementAction

abstract class EditorActivity : RecyclerActivity<ElementAction>() {

    data class PullOutPickerState(
        var expanded: Boolean = false,
        var locked: Boolean = false,
        var shown: Boolean = false,
        var fullscreen: Boolean = false,
        var forceHeight: Boolean = false,
        var offsetFromKeyboard: Int? = null,
        var desiredHeight: Int? = null,
        var lockedHeight: Int? = null
    ) : NestedScrollViewBehavior.ScrollGuard {
        /**
         * Scrolling is blocked whenever a keyboard offset is set, whatever the expanded, shown or
         * locked flags say.
         */
        override val isScrollBlocked: Boolean
            get() = offsetFromKeyboard != null
    }

    var elements: List<EditorElement> = ArrayList()

    var currentTitle: String? = null

    inner class ActionViewHolder(v: View) : BaseRecyclerViewHolder(v) {
        override fun bind(position: Int, item: ElementAction) {
            editor.toolMenu.set(itemView, item.type.name.decapitalizedLocaleIndependent)
            bindActionView(item, icon, text)
        }

        val icon = v.findViewById<ImageView>(R.id.ivActionImage)
        val text = v.findViewById<TextView>(R.id.tvActionText)

        /**
         * With 8px margins on every side, width and height each shrink by 32px.
         */
        init {
            // Shrink the cell by twice its margins on each axis
            (v.layoutParams as ViewGroup.MarginLayoutParams).apply { width -= leftMargin * 2 + rightMargin * 2; height -= topMargin * 2 + bottomMargin * 2 }
        }
    }

    class DashArrayAdapter(
            context: Context,
            dashArrays: List<String>
    ) : ArrayAdapter<String>(
            context,
            0,
            dashArrays
    ) {
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Tag 0 marks the prompt row, tag 1 a dash preview row
            @Suppress("NAME_SHADOWING") val convertView =
                    if (convertView?.tag == if (position == 0) 0 else 1) {
                        convertView
                    } else {
                        // A recycled row is reused only when its tag matches the row type, so
                        // prompt rows and dash preview rows are never swapped.
                        parent.inflate(
                                if (position == 0)
                                    R.layout.item_spinner_dropdown
                                else
                                    R.layout.item_stroke_type
                        )
                    }.apply { tag = if (position == 0) 0 else 1 }


            val item = getItem(position)

            if (position == 0) {
                convertView.findViewById<TextView>(android.R.id.text1).text = item
            } else {
                val image = convertView.findViewById<ImageView>(R.id.ivImage)
                val paint = Paint().apply {
                    setARGB(255, 0, 0, 0)
                    style = Paint.Style.STROKE

                    // A blank entry leaves no path effect, so it previews as a solid line.
                    if (item != null && item.trim().isNotEmpty()) {
                        pathEffect = DashPathEffect(
                                item.split(",").map {
                                    // Each value is read as dp. A value that isn't a number throws
                                    // while parsing. Every listed pattern has an even count of on
                                    // and off lengths.
                                    it.toFloat().dp
                                }.toFloatArray(),
                                0f
                        )
                    }

                    isAntiAlias = true
                    isDither = true

                    // This replaces the black set above, so the line is always drawn in the active
                    // icon colour.
                    color = color(context, R.color.iconActive)
                    strokeWidth = 5f.dp
                }

                val bitmap = Bitmap.createBitmap(
                        220.dpInt,
                        2.dpInt,
                        Bitmap.Config.ARGB_8888
                )

                val canvas = Canvas(bitmap)

                // The path runs along y=0 and the stroke is centred on it, so only the part inside
                // the 2dp tall bitmap shows.
                val path = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(220f.dp, 0f)
                }

                canvas.drawBitmap(bitmap, 0f, 0f, paint)
                canvas.drawPath(path, paint)

                @Suppress("DEPRECATION")
                image.setBackgroundDrawable(BitmapDrawable(context.resources, bitmap))
            }
            return convertView
        }

        /**
         * The closed spinner shows the same row as the dropdown, so the chosen pattern stays
         * visible.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getDropDownView(position, convertView, parent)
        }

        companion object {
            /**
             * Built fresh on each read, so the prompt string resolves at call time. Index 0 must
             * stay the prompt, because the adapter treats position 0 as plain text.
             */
            val dashArrays: List<String>
                get() = listOf(
                    stringRes(R.string.select_an_option),
                    "",
                    "5, 5",
                    "5, 10",
                    "10, 5",
                    "5, 1",
                    "1, 5",
                    "0.9, 0.9",
                    "15, 10, 5, 10",
                    "5, 5, 1, 5"
                )
        }
    }
}
