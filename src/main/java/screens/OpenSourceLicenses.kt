package screens

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.Screen
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.mikepenz.aboutlibraries.LibsBuilder
import common.ScreenId

/**
 * The open-source libraries the app is built with and their licences (OpenSourceLicensesActivity,
 * opened from the settings with a [LibsBuilder] as the "data" argument). A library is described by
 * the string resources named after it, as the builder's fields list them: `define_<id>` (or
 * `define_int_<id>`) names it, `library_<id>_libraryName`, `_author`, `_libraryVersion`,
 * `_licenseId` and `_licenseContent` describe it. The builder's excluded libraries are left out,
 * its internal ones listed even without a definition. A tap shows the library's licence.
 */
class OpenSourceLicenses : RecyclerScreenFragment<OpenSourceLicenses.Library>() {

    /** A library: its id and what its string resources say about it */
    class Library(
        val id: String,
        val name: String,
        val author: String?,
        val version: String?,
        val license: String?,
        val licenseContent: String?
    )

    override val screen: ScreenId = Screen.OPEN_SOURCE_LICENSES

    override val title: String?
        get() = arguments?.getString(LibsBuilder.BUNDLE_TITLE) ?: super.title

    private val builder: LibsBuilder
        get() = arguments?.getSerializable(LibsBuilder.BUNDLE_DATA) as? LibsBuilder ?: LibsBuilder()

    /** The libraries are read from the resources, so they never go stale */
    override val cache: List<Library>
        get() = libraries()

    override val needsRefresh: Boolean
        get() = false

    override fun fetchItems() {
        setItems(libraries())
        completeRefresh()
    }

    /** The string resource [name], or null when the app has none */
    private fun stringNamed(name: String): String? {
        val context = context ?: return null
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id != 0) context.getString(id).takeIf { it.isNotBlank() } else null
    }

    private fun libraries(): List<Library> {
        val builder = builder
        val defined = builder.fields.mapNotNull { field ->
            when {
                field.startsWith("define_int_") -> field.removePrefix("define_int_")
                field.startsWith("define_") -> field.removePrefix("define_")
                else -> null
            }
        }
        val ids = (defined + builder.internalLibraries).distinct() - builder.excludeLibraries.toSet()
        return ids.map { id ->
            Library(
                id,
                stringNamed("library_${id}_libraryName") ?: id,
                stringNamed("library_${id}_author"),
                stringNamed("library_${id}_libraryVersion"),
                stringNamed("library_${id}_licenseId") ?: stringNamed("library_${id}_licenseVersion"),
                stringNamed("library_${id}_licenseContent")
            )
        }.sortedBy { it.name.lowercase() }
    }

    override fun getItemLayoutId(viewType: Int): Int = android.R.layout.simple_list_item_2

    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<Library> = LibraryViewHolder(v)

    override fun createHeaderViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<Library> = LibraryViewHolder(v)

    override fun onItemClick(v: View, position: Int) {
        val library = items.getOrNull(position) ?: return
        val text = library.licenseContent ?: library.license ?: return
        AlertDialog.Builder(v.context)
            .setTitle(library.name)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** A library: its name, then its author, version and licence as the builder asks */
    inner class LibraryViewHolder(itemView: View) : ItemViewHolder(itemView, true) {
        private val nameView: TextView = itemView.findViewById(android.R.id.text1)
        private val detailsView: TextView = itemView.findViewById(android.R.id.text2)

        override fun bind(position: Int, item: Library) {
            nameView.text = item.name
            val builder = builder
            detailsView.text = listOfNotNull(
                item.author,
                item.version?.takeIf { builder.showVersion },
                item.license?.takeIf { builder.showLicense }
            ).joinToString(" · ")
        }
    }
}
