package dialogs

import android.graphics.drawable.Drawable
import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Design
import com.dorderio.app.model.Event
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.FileSourceDialog
import com.dorderio.core.fragment.FileSourceItem
import com.dorderio.flyers.R
import utils.callerId
import java.util.Date

/**
 * What can be done with a scheduled post (the schedule's posts, the post as [ARG_POST]): edit it,
 * schedule a copy, post it now (while it has times to come) or delete it. The choice goes back to
 * the screen that opened the dialog (its caller id, see utils.setCallerId) as "cmdExecuteAction"
 * with the [Option] as data.
 */
class ScheduledPostOptions : FileSourceDialog<ScheduledPostOptions.Option>() {

    /** An option of a scheduled post */
    enum class Option(override val iconId: Int, override val titleId: Int) : FileSourceItem {
        EDIT(R.drawable.ic_edit_24dp, R.string.edit),
        DUPLICATE(R.drawable.ic_filter_none_24dp, R.string.action_duplicate),
        POST_NOW(R.drawable.ic_share_24dp, R.string.post_now),
        DELETE(R.drawable.ic_delete_24dp, R.string.action_delete);

        override val contentDescription: String? get() = name.lowercase()
        override val icon: Drawable? get() = null
        override val title: String? get() = null
    }

    private val post: Design?
        get() = arguments?.getString(ARG_POST)?.let { gson.fromJson(it, Design::class.java) }

    override fun getDialogTag(): String = DialogScreen.SCHEDULED_POST_OPTIONS.name

    override val title: String get() = "Scheduled post options"

    override fun getDialogTitleRes(): Int = R.string.schedule_post

    override fun getDefaultIconTint(): Int = R.attr.iconActive

    /** A post sent already can only be copied or deleted */
    override val initialItems: List<Option> get() {
        val post = post
        val now = Date()
        val upcoming = post != null && !post.posted && post.dates.any { it.after(now) }
        return if (upcoming) Option.values().toList() else listOf(Option.DUPLICATE, Option.DELETE)
    }

    override fun onItemClick(v: View, position: Int) {
        val option = items.getOrNull(position) ?: return
        Event("cmdExecuteAction", number = callerId.toInt(), data = option).post(0L)
        dismiss()
    }

    companion object {
        /** The argument the post comes as, in JSON */
        const val ARG_POST = "argScheduledPost"
    }
}
