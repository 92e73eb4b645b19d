package menus

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.PopupMenu

/**
 * A popup menu of actions anchored to [anchor] and aligned to it by [gravity], which shows the
 * icons of its items (a plain popup menu hides them).
 */
@SuppressLint("RestrictedApi")
class ActionPopupMenu(private val context: Context, anchor: View, gravity: Int) : PopupMenu(context, anchor, gravity) {
    init {
        (menu as? MenuBuilder)?.setOptionalIconsVisible(true)
    }

    /** A menu aligned to its anchor as a plain popup menu is */
    constructor(context: Context, anchor: View) : this(context, anchor, Gravity.NO_GRAVITY)

    /** The ids of the items a menu resource inflated later keeps ([inflate]); null keeps them all */
    var itemIds: IntArray? = null

    /**
     * The ids of the items of a menu resource inflated later ([inflate]) in the order they are shown;
     * the other items follow in their own order. Null keeps the resource's order.
     */
    var itemOrder: IntArray? = null

    /** Keeps only the items of these ids when a menu resource is inflated later, titled with the string resources paired with them */
    fun setMenuItems(vararg items: Pair<Int, Int>) {
        itemIds = IntArray(items.size) { items[it].first }
        overrideTitles(*items)
    }

    /** Same as [overrideTitles]: the actions of the ids are titled with the string resources paired with them */
    fun withActionId(vararg titles: Pair<Int, Int>) = overrideTitles(*titles)

    /** Titles (string resources) given to the items of these ids, now and when inflated later */
    private val titles = LinkedHashMap<Int, Int>()

    /** Adds an item per pair of item id and title (a string resource), in that order */
    fun addItems(vararg items: Pair<Int, Int>) {
        for ((id, title) in items)
            menu.add(Menu.NONE, id, menu.size(), title)
    }

    /** Same as [overrideTitles]: the actions of the ids are titled with the string resources paired with them */
    fun setActions(vararg titles: Pair<Int, Int>) = overrideTitles(*titles)

    /** Titles the items of the ids with the string resources paired with them, now and when inflated later */
    fun overrideTitles(vararg titles: Pair<Int, Int>) {
        for ((id, title) in titles) {
            this.titles[id] = title
            menu.findItem(id)?.setTitle(title)
        }
    }

    /**
     * Adds the items of the menu resource [menuRes]: only those of [itemIds] when set, and none whose
     * id the menu already holds; the titles of [overrideTitles] replace theirs.
     */
    @SuppressLint("RestrictedApi")
    override fun inflate(menuRes: Int) {
        val kept = itemIds
        val order = itemOrder
        if (kept == null && order == null && menu.size() == 0) {
            super.inflate(menuRes)
        } else {
            val source = MenuBuilder(context)
            MenuInflater(context).inflate(menuRes, source)
            for (index in 0 until source.size()) {
                val item = source.getItem(index)
                if ((kept == null || item.itemId in kept) && menu.findItem(item.itemId) == null)
                    menu.add(item.groupId, item.itemId, order?.indexOf(item.itemId)?.takeIf { it >= 0 } ?: ((order?.size ?: 0) + item.order), item.title).setIcon(item.icon)
            }
        }
        for ((id, title) in titles)
            menu.findItem(id)?.setTitle(title)
    }
}
