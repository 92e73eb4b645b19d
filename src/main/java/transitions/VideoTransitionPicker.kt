package transitions

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.flyers.R
import common.ScreenId
import utils.callerId

/**
 * The transitions that can go between two segments of a video (VIDEO_TRANSITION_PICKER): the
 * part types that are transitions (a blank frame, a fade). The one picked goes back to the screen
 * that opened the picker (its caller id, see utils.setCallerId) as "cmdExecuteAction" with the
 * type as data.
 */
class VideoTransitionPicker : RecyclerScreenFragment<VideoPart.Type>() {

    override val screen: ScreenId = Screen.VIDEO_TRANSITION_PICKER

    override val cache: List<VideoPart.Type>
        get() = VideoPart.Type.values().filter { it.hasTransitionTitle }

    override val needsRefresh: Boolean
        get() = false

    override fun fetchItems() {
        setItems(cache)
        completeRefresh()
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_element_action

    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<VideoPart.Type> = TransitionViewHolder(v)

    override fun createHeaderViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<VideoPart.Type> = TransitionViewHolder(v)

    override fun onItemClick(v: View, position: Int) {
        val type = items.getOrNull(position) ?: return
        Event("cmdExecuteAction", number = callerId.toInt(), data = type).post(0L)
        goBack()
    }

    /** A transition: its icon and name */
    inner class TransitionViewHolder(itemView: View) : ItemViewHolder(itemView, true) {
        private val icon: ImageView = itemView.findViewById(R.id.ivActionImage)
        private val label: TextView = itemView.findViewById(R.id.tvActionText)

        override fun bind(position: Int, item: VideoPart.Type) {
            icon.setImageResource(item.iconResId)
            item.transitionTitleId?.let { label.setText(it) }
        }
    }
}
