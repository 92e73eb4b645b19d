package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.utilities.unregisterFromEventBus
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.alert
import com.dorderio.core.util.showWithContentDescriptions
import com.dorderio.flyers.R
import kotlin.jvm.internal.Ref

/**
 * The parts of a video project on a line, in the order they play: the segments (videos, images,
 * blank frames, fades) or the audio, as a subclass lists them ([isListed]). A part is dragged to
 * another place to change the order, removed after a confirmation, and the project is saved at
 * once. The project is the one whose id is "argProjectId", or the one given as "argProject".
 */
abstract class VideoParts : RecyclerScreenFragment<VideoPart>() {

    /** The project whose parts these are */
    var project: VideoProject = VideoProject()

    /** Whether this lists the segments (the part order), rather than the audio */
    abstract fun isVideoOrder(): Boolean

    /** Whether [part] is listed here */
    abstract fun isListed(part: VideoPart): Boolean

    /** The index in the project's parts of the first part listed */
    val partOffset: Int
        get() = project.getParts().indexOfFirst { isListed(it) }.coerceAtLeast(0)

    /** Where a picked part goes among the listed ones; below 0 at the end */
    var addPosition = -1

    /** The part shown selected, if any */
    var selectedPart: Int? = null
        private set

    /** Whether the hint that parts can be dragged is still to be shown */
    var showcaseShown = true

    /** The screen's view */
    val rootView: View
        get() = requireView()

    override val cache: List<VideoPart>
        get() = project.getParts().filter { isListed(it) }

    override val needsRefresh: Boolean
        get() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadProject()
        showcaseShown = savedInstanceState?.getBoolean("SHOWCASE_PENDING", true) ?: true
        registerToEventBus()
    }

    override fun onDestroy() {
        unregisterFromEventBus()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("SHOWCASE_PENDING", showcaseShown)
    }

    /** Reads the project: the stored one of "argProjectId", else the one given as "argProject" */
    private fun loadProject() {
        val id = arguments?.getString("argProjectId")
        project = VideoProject.getAll().firstOrNull { it.id == id }
            ?: arguments?.getString("argProject")?.let { com.dorderio.core.base.gson.fromJson(it, VideoProject::class.java) }
            ?: project
    }

    override fun fetchItems() {
        loadProject()
        setItems(cache)
        completeRefresh()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        ItemTouchHelper(DragAndDrop()).attachToRecyclerView(recyclerView)
    }

    open fun onEventMainThread(event: Event) {
        // Another screen changed the project: its parts are shown again
        if (event.command == "cmdUpdateVideoProject" && (event.data as? VideoProject)?.id == project.id) {
            project = event.data as VideoProject
            setItems(cache)
        }
    }

    /** Shows [part] again after it changed */
    fun refreshPart(part: VideoPart) {
        val index = items.indexOf(part)
        if (index >= 0)
            notifyItemChanged(index)
    }

    /** Shows the part at [position] selected, or none */
    fun selectPart(position: Int?) {
        val previous = selectedPart
        selectedPart = position
        previous?.let { notifyItemChanged(it) }
        position?.let { notifyItemChanged(it) }
    }

    /** The list position of the part at [position] */
    fun itemIndexOf(position: Int): Int = getViewPosition(position)

    fun visibleTop(): Int = firstCompletelyVisiblePosition

    fun visibleLeft(): Int = firstVisiblePosition

    fun visibleBottom(): Int = lastCompletelyVisiblePosition

    fun visibleRight(): Int = lastVisiblePosition

    /** Asks whether to remove the part at [position] of the list, and removes it */
    fun onPartDelete(position: Int) {
        alert(R.string.remove) { VideoPartsOnPartDelete3(this@VideoParts, position)(this) }.showWithContentDescriptions()
    }

    /** Moves the listed part at [from] to [to], in the project too, and saves it */
    fun movePart(from: Int, to: Int) {
        val parts = project.getParts()
        val offset = partOffset
        if (from !in items.indices || to !in items.indices)
            return
        val part = parts.removeAt(offset + from)
        parts.add(offset + to, part)
        items.add(to, items.removeAt(from))
        notifyItemMoved(from, to)
        project.saveAndNotify()
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_video_part

    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<VideoPart> = VideoOrImageViewHolder(v)

    override fun createHeaderViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<VideoPart> = VideoOrImageViewHolder(v)

    override fun onItemClick(v: View, position: Int) {
        selectPart(if (selectedPart == position) null else position)
    }

    /** Drags a part to another place of the line */
    inner class DragAndDrop : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0
    ) {
        /** The screen whose parts are dragged */
        val parts: VideoParts
            get() = this@VideoParts

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = getItemPosition(viewHolder.adapterPosition)
            val to = getItemPosition(target.adapterPosition)
            movePart(from, to)
            val selected = selectedPart
            if (selected == from)
                selectedPart = to
            else if (selected != null && from < selected && selected <= to)
                selectedPart = selected - 1
            else if (selected != null && to <= selected && selected < from)
                selectedPart = selected + 1
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = kotlin.Unit

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            VideoPartsDragAndDropClearViewLambda(selectedPart, this, recyclerView, viewHolder, Ref.BooleanRef())()
        }
    }

    /** A part on the line, with the bar that shows where it starts */
    abstract inner class BaseViewHolder(itemView: View) : ItemViewHolder(itemView, true) {
        /** The bar of the part's time line */
        val timelineView: View? = itemView.findViewById(R.id.vTimeline)

        /** The part's duration */
        private val durationView: TextView? = itemView.findViewById(R.id.tvDuration)

        init {
            itemView.findViewById<View>(R.id.bDelete)?.let { button -> setClickAction(button) { onPartDelete(it) } }
        }

        override fun bind(position: Int, item: VideoPart) {
            itemView.isSelected = position == selectedPart
            durationView?.text = String.format("%.1f s", item.displayDuration / 1000f)
            timelineView?.let { VideoPartsBaseViewHolderUpdateTimelineLambda(this, item)(itemView) }
        }
    }

    /** A video or image segment, with its preview */
    inner class VideoOrImageViewHolder(itemView: View) : BaseViewHolder(itemView) {
        /** The screen the part is listed on */
        val parts: VideoParts
            get() = this@VideoParts

        val previewImage: ImageView = itemView.findViewById(R.id.ivPreview)

        init {
            itemView.setOnLongClickListener { view ->
                if (isVideoOrder()) VideoPartsVideoOrImageViewHolderTipLambda(this)(view)
                false
            }
        }

        override fun bind(position: Int, item: VideoPart) {
            super.bind(position, item)
            VideoPartsVideoOrImageViewHolderBindLambda(this, item, position)()
        }
    }

    /**
     * Tells whether a part is the one a picked medium replaces: [currentItem], the part selected
     * when the picker opened.
     */
    inner class OnMediaSelectedCallbackLambda(val currentItem: VideoPart?) : (VideoPart) -> Boolean {
        override fun invoke(part: VideoPart): Boolean = VideoPartsOnMediaSelectedCallbackLambda(this)(part)
    }
}
