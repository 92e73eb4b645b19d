package pullout

import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.StandardText
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.flyers.R
import common.ScreenId

/**
 * The standard texts of the editor's text picker (TEXT_BANNER_PICKER): a heading, a subheading
 * and body text, each shown at its size. A tap adds that text to the design ("cmdAddText").
 */
class SetupPlaceholdersLogos : RecyclerScreenFragment<StandardText>() {

    override val screen: ScreenId = Screen.TEXT_BANNER_PICKER

    override val cache: List<StandardText>
        get() = StandardText.values().toList()

    override val needsRefresh: Boolean
        get() = false

    override fun fetchItems() {
        setItems(cache)
        completeRefresh()
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_text_option

    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<StandardText> = TextViewHolder(v)

    override fun createHeaderViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<StandardText> = TextViewHolder(v)

    override fun onItemClick(v: View, position: Int) {
        val text = items.getOrNull(position) ?: return
        Event("cmdAddText", getString(text.textId)).post(0L)
    }

    /** A standard text, written at its own size */
    inner class TextViewHolder(itemView: View) : ItemViewHolder(itemView, true) {
        private val label: TextView = itemView.findViewById(R.id.tvLabel)

        override fun bind(position: Int, item: StandardText) {
            label.setText(item.textId)
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSizeSp.toFloat())
        }
    }
}
