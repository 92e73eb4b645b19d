package com.dorderio.app.fragments.library

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.getColors
import com.dorderio.app.model.getContent
import com.dorderio.app.model.getLogos
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.flyers.R
import com.squareup.picasso.Picasso
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * A list of brand kit items ([BrandKitElements]) headed by sections of the kit as a whole: its
 * logo and logomark (placeholder contents), its colours and palettes, and the user's details that
 * designs are filled with. Each screen says which sections head its list through
 * [getItemSpan]: the section types are [SECTION_LOGOS_COMPANY] to [SECTION_FIELDS].
 */
abstract class BrandKitElementsWithPlaceholders<T : BrandKitAsset> : BrandKitElements<T>() {

    /** The key of the user detail field tapped last. */
    var lastFieldKey: String? = null

    /** The placeholder tapped last. */
    var selectedPlaceholder: String? = null

    /** What the palettes are filtered by; empty for all. */
    var paletteSearch: String = ""

    /** The palettes section shown, which hears of the colour the user picks. */
    private var palettesHolder: PalettesViewHolder? = null

    // region Sections

    /**
     * The type of the section at [position] at the top of the list (one of [SECTION_LOGOS_COMPANY]
     * to [SECTION_ADD]), or -2 past the sections.
     */
    override fun getItemSpan(position: Int): Int = -2

    /** The sections at the top of the list, in order. */
    private fun sections(): List<Int> = generateSequence(0) { it + 1 }.map { getItemSpan(it) }.takeWhile { it >= SECTION_LOGOS_COMPANY }.toList()

    override val headerCount: Int
        get() = sections().size

    override fun getHeaderViewType(position: Int): Int = getItemSpan(position)

    /** The layout of the rows of [viewType]; the sections have theirs. */
    override fun getLayoutId(viewType: Int): Int = when (viewType) {
        SECTION_LOGOS_COMPANY, SECTION_LOGOS_USER -> R.layout.item_business_logos
        SECTION_PALETTES_COMPANY, SECTION_PALETTES_USER, SECTION_FIELDS -> R.layout.item_brand_kit_palette
        // The screens' add rows have view type 1 (item_brand_kit_text_add, item_brand_kit_font_add)
        SECTION_ADD -> itemLayoutId(1)
        else -> itemLayoutId(viewType)
    }

    /** The layout of the item rows of [viewType]. */
    override fun itemLayoutId(viewType: Int): Int = getItemLayout(viewType)

    override fun getItemLayoutId(viewType: Int): Int = getLayoutId(viewType)

    @Suppress("UNCHECKED_CAST")
    override fun createHeaderViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.RecyclerViewHolder<T> = when (viewType) {
        SECTION_LOGOS_COMPANY, SECTION_LOGOS_USER -> PlaceholdersViewHolder(v, LOGO_PLACEHOLDERS)
        SECTION_PALETTES_COMPANY, SECTION_PALETTES_USER -> PalettesViewHolder(this, v).also { palettesHolder = it } as com.dorderio.core.base.recycler.ItemViewHolder<T>
        SECTION_FIELDS -> FieldsViewHolder(this, v) as com.dorderio.core.base.recycler.ItemViewHolder<T>
        // The screens make the holder of their add row for the types below the empty row's
        SECTION_ADD -> createViewHolder(v, Recycler.VIEW_TYPE_EMPTY - 1)
        else -> createViewHolder(v, viewType)
    }

    /** The holder of a row of [viewType] below the sections. */
    open fun createContentViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.RecyclerViewHolder<T> = NamedElementViewHolder(v)

    @Suppress("UNCHECKED_CAST")
    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.RecyclerViewHolder<T> =
        createContentViewHolder(v, viewType) as com.dorderio.core.base.recycler.ItemViewHolder<T>

    /** Shows every section again, loading what it shows anew. */
    fun refreshSections() {
        if (headerCount > 0)
            notifyItemRangeChanged(0, headerCount)
    }

    // endregion

    // region Fonts

    /** Whether fonts may be added to the kit here. */
    open fun canAddFonts(): Boolean = canAddItems()

    /** Lets the user add a font of [elementType] (its server type [type]): the screen's way of adding. */
    open fun showFontSources(type: String, elementType: BrandKitAssetType) = startAddFlow(type, elementType)

    // endregion

    // region State

    /** Shows that the kit's sections are loading. */
    fun setProgressVisible() = showProgress()

    /** Shows that a change is being saved; see [showProgress]. */
    fun setLoading() = hideProgress()

    /** Tells the user the kit could not be loaded; see [showAccessError]. */
    fun onLoadFailed() = showAccessError(false)

    /** Shows the kit's cached lists again (the query names the list that changed). */
    fun refreshFromCache(query: String? = null) = reloadData()

    // endregion

    // region Placeholder contents

    /**
     * The asset [asset] now fills the placeholder of [content] (changed on the server): the
     * sections show it.
     */
    fun onContentUpdated(content: BrandKitContent) {
        refreshSections()
        Event("cmdBrandKitItemsUpdated", BrandKitAssetType.CONTENT).post(0L)
    }

    /**
     * Makes [asset] (stored on the server already) fill the placeholder [key]: the kit's content
     * for [key] points at it, on the server first (see [BrandKitElementsWithPlaceholdersUpdate1]).
     * [andDo] runs when done; without it the progress ends.
     */
    fun updateAsset(asset: BrandKitAsset, key: String, andDo: (() -> Unit)? = null) {
        val content = brandKitContext.findContent(key)
        showProgress()

        if (content != null) {
            val clone = content.clone().also {
                it.assetId = asset.id
                it.assetData = asset.toJson().put("id", asset.id)
                it.asset = asset
                it.assetType = null
            }

            FirestarterK<JSONObject>(
                activity,
                "${BrandKitAssetType.CONTENT.getEndpoint(brandKitContext.isCompany)}/${content.id}",
                clone.toJson().toRequestBody(),
                brandKitContext.uri,
                method = MethodType.PATCH,
                callback = BrandKitElementsWithPlaceholdersUpdate1(this, content, asset, clone, andDo)
            )
        } else {
            val added = BrandKitContent().also {
                it.contentKey = key
                it.assetId = asset.id
                it.assetData = asset.toJson().put("id", asset.id)
                it.asset = asset
            }

            FirestarterK<JSONObject>(
                activity,
                BrandKitAssetType.CONTENT.getEndpoint(brandKitContext.isCompany),
                added.toJson().toRequestBody(),
                brandKitContext.uri
            ) { response ->
                val stored = response.data?.takeIf { it.has("id") }?.let { BrandKitContent(it) }
                if (stored == null) {
                    hideProgress()
                    showAccessError(true)
                } else {
                    // The answer may leave out the asset, which the app knows already
                    stored.asset = stored.asset ?: asset
                    getContent(brandKitContext)?.add(0, stored)
                    onContentUpdated(stored)
                    if (andDo != null) andDo() else hideProgress()
                }
            }
        }
    }

    /**
     * Stores the new [asset] in the kit, then makes it fill the placeholder [key] (see
     * [updateAsset]). With [keepProgress] the progress stays on when done.
     */
    fun addAsset(asset: BrandKitAsset, key: String, keepProgress: Boolean) {
        val type = BrandKitAssetType.values().firstOrNull { it.toString().equals(asset.type, true) || it.name.equals(asset.type, true) }

        if (type == null) {
            showAccessError(true)
            return
        }

        showProgress()

        FirestarterK<JSONObject>(activity, type.getEndpoint(brandKitContext.isCompany), asset.toJson().toRequestBody(), brandKitContext.uri) { response ->
            val stored = response.data?.takeIf { it.has("id") }?.let { json ->
                try {
                    type.createAsset(json, false)
                } catch (t: Throwable) {
                    BrandKitContext.reportParseError(json, t)
                    null
                }
            }

            if (stored == null) {
                hideProgress()
                showAccessError(true)
            } else {
                stored.addToContext(brandKitContext, stored.folderId, true)
                updateAsset(stored, key, if (keepProgress) ({ Unit }) else null)
            }
        }
    }

    /**
     * The picture at [url] (uploaded already), picked for the placeholder tapped last, becomes a
     * logo of the kit that fills it (see [addAsset]).
     */
    override fun addPicture(url: String) {
        val key = selectedPlaceholder ?: return super.addPicture(url)
        addAsset(BrandKitLogo().apply { source = url }, key, false)
    }

    // endregion

    // region The colour picker's answer

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_COLOR && resultCode == Activity.RESULT_OK)
            palettesHolder?.onColorPicked(data?.getIntExtra("item", Color.TRANSPARENT) ?: Color.TRANSPARENT)
    }

    // endregion

    /**
     * The section of the kit's placeholder contents [keys] (the logo and the logomark), each
     * shown in a picture of the row. A tap hands the asset that fills it over (in a picking
     * context) or, in the editing mode or when none fills it, lets the user choose one.
     */
    inner class PlaceholdersViewHolder(v: View, keys: List<String>) : ItemViewHolder(v) {
        /** The list of the section. */
        val owner: BrandKitElementsWithPlaceholders<T> get() = this@BrandKitElementsWithPlaceholders

        /** The list of the section; see [owner]. */
        val fragment: BrandKitElementsWithPlaceholders<T> get() = owner

        /** The view dimmed while the section loads. */
        val containerView: View = v

        /** Whether the section shows that it is loading. */
        var progressShown = false
            private set

        private val handler = Handler(Looper.getMainLooper())

        /** The view of each placeholder, by its key. */
        val placeholderViews: Map<String, ViewGroup> = keys.mapIndexedNotNull { i, key ->
            val image = v.findViewById<ImageView>(if (i == 0) R.id.ivImage1 else R.id.ivImage2) ?: return@mapIndexedNotNull null
            key to wrap(image)
        }.toMap()

        init {
            for ((key, view) in placeholderViews) {
                view.setOnClickListener { onPlaceholderClick(view, key, false) }
                view.setOnLongClickListener { onPlaceholderClick(view, key, true); true }
            }
        }

        /**
         * The placeholder [key] (shown in [view]) was tapped ([longClick]: long): its asset is
         * loaded, then handed over or chosen anew.
         */
        private fun onPlaceholderClick(view: ViewGroup, key: String, longClick: Boolean) {
            if (!owner.checkAccess(true)) return

            showProgress(true, true)
            owner.brandKitContext.fetchPlaceholder(key, owner.activity) { asset ->
                showProgress(false)
                selectedPlaceholder = key
                val child = bindPlaceholder(view, key, asset)

                when {
                    longClick || owner.editMode || child == null -> if (owner.canEdit) choosePlaceholder(view, key, child)
                    else -> owner.applyElement(child)
                }
            }
        }

        /** Puts [image] in a frame of its own, so that each placeholder has a view group. */
        private fun wrap(image: ImageView): ViewGroup {
            val parent = image.parent as ViewGroup
            val index = parent.indexOfChild(image)
            val frame = android.widget.FrameLayout(image.context)
            parent.removeViewAt(index)
            frame.addView(image, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, image.layoutParams.height))
            parent.addView(frame, index, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            return frame
        }

        override fun onPosition(position: Int) {
            update()
        }

        /** Loads what fills each placeholder and shows it. */
        fun update() {
            showProgress(true, true)
            BrandKitContent.fetchAssets<BrandKitAsset>(placeholderViews.keys, owner.activity, owner.brandKitContext) { assets ->
                showProgress(false)
                PlaceholdersViewHolderUpdate1(this)(assets)
            }
        }

        /**
         * Shows or hides that the section loads. With [delayed], it shows only when the load
         * takes a moment.
         */
        fun showProgress(show: Boolean, delayed: Boolean = false) {
            progressShown = show
            if (!show)
                containerView.alpha = 1f
            else if (delayed)
                handler.postDelayed({ if (progressShown && owner.isAdded) containerView.alpha = 0.5f }, PROGRESS_DELAY)
            else
                containerView.alpha = 0.5f
        }

        /** Shows [asset] in the placeholder [view] of [key]; see [bindPlaceholder]. */
        fun updatePlaceholder(view: ViewGroup, key: String, asset: BrandKitAsset?) {
            bindPlaceholder(view, key, asset)
        }

        /** Shows [asset] (or an empty placeholder) in the view [group] of [key], and gives it back. */
        fun bindPlaceholder(group: ViewGroup, key: String, asset: BrandKitAsset?): BrandKitAsset? {
            val image = group.getChildAt(0) as? ImageView
            if (image != null) {
                val url = asset?.thumbUrl
                if (url.isNullOrEmpty())
                    image.setImageDrawable(null)
                else
                    Picasso.get().load(url).fit().centerInside().into(image)
            }
            group.contentDescription = asset?.name ?: key
            return asset
        }

        /** The kit's assets filling the placeholders are [assets]; nothing else to keep. */
        fun updateAssets(assets: Map<String, BrandKitAsset>) {
            setPlaceholdersShown(true)
        }

        /** Shows or hides the section's placeholders. */
        fun setPlaceholdersShown(shown: Boolean) {
            containerView.visibility = if (shown) View.VISIBLE else View.GONE
        }

        /** Lets the user change the asset [child] that fills the placeholder [key]. */
        fun editPlaceholder(view: View, key: String, child: BrandKitAsset) = choosePlaceholder(view, key, child)

        /**
         * Lets the user pick the asset to fill the placeholder [key] (its current one: [child])
         * among the kit's logos; without any, the user picks a picture, which becomes one (see
         * [addPicture]).
         */
        fun choosePlaceholder(view: View, key: String, child: BrandKitAsset?) {
            val activity = owner.activity ?: return
            val logos = getLogos(owner.brandKitContext).let { folders -> (0 until folders.size()).flatMap { folders.valueAt(it) } }

            if (logos.isEmpty()) {
                owner.pickPicture()
                return
            }

            AlertDialog.Builder(activity)
                .setTitle(R.string.brand_kit)
                .setSingleChoiceItems(logos.map { it.name.ifEmpty { it.id.toString() } }.toTypedArray(), logos.indexOfFirst { it.id == child?.id }) { dialog, which ->
                    dialog.dismiss()
                    selectedPlaceholder = key
                    owner.updateAsset(logos[which], key) {
                        owner.hideProgress()
                        update()
                    }
                }
                .show()
        }
    }

    /**
     * The section of the kit's colours: its default colours and its palettes, six colours a row.
     * A tap on a colour copies it, or in the editing mode changes or removes it; a tap on the
     * place after the last colour adds one. The colour picker's answer comes through the list's
     * onActivityResult ([onColorPicked]).
     */
    class PalettesViewHolder(val placeholders: BrandKitElementsWithPlaceholders<*>, v: View) :
        com.dorderio.core.base.recycler.ItemViewHolder<BrandKitAsset>(recyclerOf(placeholders), v) {

        /** The list of the section; see [placeholders]. */
        val fragment: BrandKitElementsWithPlaceholders<*> get() = placeholders

        /** The list of the section; see [placeholders]. */
        val owner: BrandKitElementsWithPlaceholders<*> get() = placeholders

        /** The rows: the default colours, then the palettes. */
        val vgItems: ViewGroup = v.findViewById(R.id.vgItems)

        /** The palette and colour the colour picker was opened for. */
        var selectedPalette: BrandKitPalette? = null
        var selectedColor: BrandKitColor? = null

        private val inflater = LayoutInflater.from(v.context)

        init {
            v.findViewById<TextView>(R.id.bAdd)?.apply {
                setText(R.string.add_new_palette)
                setOnClickListener {
                    if (placeholders.canEditAssets(false))
                        askName(placeholders.getString(R.string.add_new_palette), "") { name -> addPalette(name) }
                }
            }
        }

        override fun onPosition(position: Int) {
            load()
        }

        /** Loads the kit's colours and palettes unless they are loaded, then shows them. */
        fun load() {
            val context = placeholders.brandKitContext
            var pending = 0
            var failed = false
            val done: (Boolean) -> Unit = { success ->
                failed = failed || !success
                if (--pending <= 0) {
                    showProgress(false)
                    if (failed) placeholders.onLoadFailed()
                    showColors(failed)
                }
            }

            if (context.colorList == null) pending++
            if (context.paletteList == null) pending++

            if (pending == 0) {
                showColors(false)
                return
            }

            showProgress(true)
            if (context.colorList == null) context.fetchAssets(BrandKitAssetType.COLOR, placeholders.activity, done)
            if (context.paletteList == null) context.fetchAssets(BrandKitAssetType.PALETTE, placeholders.activity, done)
        }

        /** Shows the kit's default colours, then each palette (outside the editing mode, those with colours). */
        private fun showColors(error: Boolean) {
            val context = placeholders.brandKitContext
            val palettes = context.paletteList.orEmpty().filter { placeholders.editMode || it.colors.isNotEmpty() }
                .filter { placeholders.paletteSearch.isEmpty() || it.name.contains(placeholders.paletteSearch, true) }

            while (vgItems.childCount < palettes.size + 1)
                inflater.inflate(R.layout.item_brand_kit_palette_limited, vgItems, true)
            while (vgItems.childCount > palettes.size + 1)
                vgItems.removeViewAt(vgItems.childCount - 1)

            bindRow(vgItems.getChildAt(0) as ViewGroup, null, context.colorList.orEmpty(), error)
            palettes.forEachIndexed { i, palette -> bindRow(vgItems.getChildAt(i + 1) as ViewGroup, palette, palette.colors, error) }
        }

        /** Shows the row of [palette] (null: the default colours) with its [colors]. */
        private fun bindRow(row: ViewGroup, palette: BrandKitPalette?, colors: List<BrandKitColor>, error: Boolean) {
            val name = row.findViewById<TextView>(R.id.tvName)
            val options = row.findViewById<View>(R.id.bOptions)
            name.text = palette?.name ?: placeholders.getString(R.string.colors)

            if (palette != null && placeholders.editMode && placeholders.canEdit) {
                options.visibility = View.VISIBLE
                options.setOnClickListener(PalettesViewHolderSetup7(this, palette, BrandKitAssetType.PALETTE.getEndpoint(placeholders.brandKitContext.isCompany), placeholders.brandKitContext) { editing ->
                    if (editing) askName(placeholders.getString(R.string.edit_name), palette.name) { newName -> renamePalette(palette, newName) }
                })
            } else {
                options.visibility = View.GONE
            }

            for (n in 1..MAX_COLORS)
                (row.findViewById<View>(row.resources.getIdentifier("b$n", "id", row.context.packageName)) as? ViewGroup)?.let {
                    bindColor(it, colors.getOrNull(n - 1), palette, error, n == colors.size + 1)
                }
        }

        /** Shows the kit's colours and palettes again. */
        fun refresh() {
            showProgress(false)
            showColors(false)
        }

        /** Shows the kit's colours and palettes again; see [refresh]. */
        fun refreshPalettes() = refresh()

        /** Dims the section while it loads. */
        fun showProgress(show: Boolean) {
            vgItems.alpha = if (show) 0.5f else 1f
        }

        /** Dims the section while a change is saved; see [showProgress]. */
        fun setPlaceholdersLoading(loading: Boolean) = showProgress(loading)

        /** Dims the section while a change is saved; see [showProgress]. */
        fun setPlaceholdersVisible(visible: Boolean) = showProgress(visible)

        /** Starts or ends the editing mode of the list (the managing screens stay in it). */
        fun setEditMode(editMode: Boolean) {
            placeholders.editMode = editMode || placeholders.brandKitContext.isManagement
            refresh()
        }

        /** The endpoint of the kit's colours. */
        fun endpoint(): String = BrandKitAssetType.COLOR.getEndpoint(placeholders.brandKitContext.isCompany)

        /**
         * Shows [color] of [palette] (null: the kit's default colours) in the place [group]; the
         * place after the last colour ([isNextPlace]) adds one when the user may. [error] is
         * whether the colours could not be loaded.
         */
        fun bindColor(group: ViewGroup, color: BrandKitColor?, palette: BrandKitPalette?, error: Boolean, isNextPlace: Boolean = false) {
            val adds = color == null && isNextPlace && !error && placeholders.canEdit

            group.visibility = if (color != null || adds) View.VISIBLE else View.INVISIBLE
            // The place of the next colour shows as a faint square
            group.setBackgroundColor(color?.color ?: NEXT_COLOR_PLACE)
            group.contentDescription = color?.hexCode ?: if (adds) placeholders.getString(R.string.add_new) else null
            group.setOnClickListener(when {
                color != null -> View.OnClickListener { onColorClick(it, color, palette) }
                adds -> View.OnClickListener { pickColor(null, palette, Color.WHITE) }
                else -> null
            })
        }

        /** A tap on [color] of [palette]: copies it, or in the editing mode offers to change or remove it. */
        private fun onColorClick(view: View, color: BrandKitColor, palette: BrandKitPalette?) {
            val activity = placeholders.activity ?: return

            if (!placeholders.editMode || !placeholders.canEditAssets(true)) {
                val clipboard = activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText(placeholders.getString(R.string.colors), color.hexCode))
                android.widget.Toast.makeText(activity, R.string.color_copied_to_clipboard, android.widget.Toast.LENGTH_SHORT).show()
                return
            }

            androidx.appcompat.widget.PopupMenu(activity, view).apply {
                menu.add(0, R.id.edit, 0, R.string.edit)
                menu.add(0, R.id.delete, 1, R.string.remove)
                setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.edit -> pickColor(color, palette, color.color)
                        R.id.delete -> removeColor(color, palette)
                    }
                    true
                }
                show()
            }
        }

        /** Opens the colour picker for a new colour of [palette], or to change [color]; it starts at [initial]. */
        private fun pickColor(color: BrandKitColor?, palette: BrandKitPalette?, initial: Int) {
            val activity = placeholders.activity ?: return
            selectedColor = color
            selectedPalette = palette
            placeholders.paletteSearch = ""
            placeholders.startActivityForResult(
                Intent(activity, ColorPickerActivity::class.java)
                    .putExtra("argShowBrandKitAndAddToRecent", false)
                    .putExtra("item", initial)
                    .putExtra("argDisableNoColorOption", true)
                    .putExtra("argBrandKitContext", (if (placeholders.brandKitContext.isCompany) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS).ordinal),
                REQUEST_COLOR
            )
        }

        /**
         * The colour picker answered [color] for the palette and colour it was opened for: the
         * colour changes, or a colour joins the palette (or the default colours).
         */
        fun onColorPicked(color: Int) {
            if (color == Color.TRANSPARENT) return

            val editedColor = selectedColor
            val palette = selectedPalette
            setPlaceholdersLoading(true)

            if (editedColor != null) {
                val clone = editedColor.clone().also { it.color = color.toBgr() }
                FirestarterK<JSONObject>(
                    placeholders.activity,
                    "${endpoint()}/${editedColor.id}",
                    clone.toJson().toRequestBody(),
                    placeholders.brandKitContext.uri,
                    method = MethodType.PATCH
                ) { response ->
                    if (response.data != null) {
                        editedColor.applyValue(clone.value)
                        refresh()
                    } else {
                        setPlaceholdersLoading(false)
                        placeholders.onLoadFailed()
                    }
                }
            } else {
                val added = BrandKitColor().also {
                    it.color = color.toBgr()
                    it.paletteId = palette?.paletteId ?: 0L
                }
                FirestarterK<Any>(
                    placeholders.activity,
                    endpoint(),
                    added.toJson().toRequestBody(),
                    placeholders.brandKitContext.uri,
                    callback = PaletteAddCallback(this, palette)
                )
            }
        }

        /** Removes [color] from the kit (and from [palette]). */
        private fun removeColor(color: BrandKitColor, palette: BrandKitPalette?) {
            setPlaceholdersLoading(true)
            FirestarterK<Any>(
                placeholders.activity,
                "${endpoint()}/${color.id}",
                null,
                placeholders.brandKitContext.uri,
                method = MethodType.DELETE,
                callback = PaletteRemoveCallback(this, color, palette)
            )
        }

        /** Adds a palette named [name] to the kit; gives the error to show (a string resource), or null. */
        private fun addPalette(name: String): Int? {
            if (name.isEmpty()) return R.string.must_not_be_empty

            val palette = BrandKitPalette().also { it.name = name }
            setPlaceholdersLoading(true)

            FirestarterK<JSONObject>(
                placeholders.activity,
                BrandKitAssetType.PALETTE.getEndpoint(placeholders.brandKitContext.isCompany),
                palette.toJsonWithId().toRequestBody(),
                placeholders.brandKitContext.uri
            ) { response ->
                val json = response.data
                if (json != null && json.has("id")) {
                    val added = BrandKitPalette(json)
                    placeholders.brandKitContext.paletteList?.add(0, added)
                    Event("cmdBrandKitPaletteUpdated", added).post(0L)
                    placeholders.editMode = true
                    refresh()
                } else {
                    setPlaceholdersLoading(false)
                    placeholders.onLoadFailed()
                }
            }
            return null
        }

        /** Renames [palette] to [name]; gives the error to show (a string resource), or null. */
        private fun renamePalette(palette: BrandKitPalette, name: String): Int? {
            if (name.isEmpty()) return R.string.must_not_be_empty
            if (name == palette.name) return null

            setPlaceholdersLoading(true)
            FirestarterK<JSONObject>(
                placeholders.activity,
                "${BrandKitAssetType.PALETTE.getEndpoint(placeholders.brandKitContext.isCompany)}/${palette.id}",
                palette.clone().also { it.name = name }.toJsonWithId().toRequestBody(),
                placeholders.brandKitContext.uri,
                method = MethodType.PATCH
            ) { response ->
                if (response.data != null) {
                    palette.name = name
                    Event("cmdBrandKitPaletteUpdated", palette).post(0L)
                    refresh()
                } else {
                    setPlaceholdersLoading(false)
                    placeholders.onLoadFailed()
                }
            }
            return null
        }

        /** Asks the user for a name (starting from [current]); [onName] checks it and gives an error (a string resource) or null. */
        private fun askName(title: String, current: String, onName: (String) -> Int?) {
            val activity = placeholders.activity ?: return
            val field = EditText(activity).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                setText(current)
            }
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(field)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    onName(field.text.toString().trim())?.let { error -> android.widget.Toast.makeText(activity, error, android.widget.Toast.LENGTH_SHORT).show() }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        /** This Android colour as the kit keeps colours (0xBBGGRR). */
        private fun Int.toBgr(): Int = ((this and 0xFF) shl 16) or (this and 0xFF00) or ((this shr 16) and 0xFF)
    }

    /**
     * The section of the user's details (name, company, contact …) that designs are filled with:
     * one row for each field with a value. A tap hands the value to the editor (in a picking
     * context) or edits it; a long tap edits it (see [FieldLongClickListener]).
     */
    class FieldsViewHolder(val placeholders: BrandKitElementsWithPlaceholders<*>, v: View) :
        com.dorderio.core.base.recycler.ItemViewHolder<BrandKitAsset>(recyclerOf(placeholders), v) {

        /** The row of each field, and the field it shows (null: none). */
        val fieldViews: MutableMap<View, BrandKitField?> = LinkedHashMap()

        /** The view dimmed while the details load. */
        val progressView: View = v.findViewById(R.id.vgItems)

        /** Whether the section shows that it is loading. */
        var progressShown = false
            private set

        private val handler = Handler(Looper.getMainLooper())

        init {
            val container = v.findViewById<ViewGroup>(R.id.vgItems)
            val inflater = LayoutInflater.from(v.context)
            for (field in BrandKitField.values().filter { it.parent == null }) {
                val row = inflater.inflate(R.layout.item_brand_kit_field, container, false)
                row.setOnClickListener { onFieldClick(row) }
                row.setOnLongClickListener(FieldLongClickListener(this))
                container.addView(row)
                fieldViews[row] = field
            }
            v.findViewById<View>(R.id.bAdd)?.visibility = View.GONE
        }

        override fun onPosition(position: Int) {
            withDetails(wait = false) { details ->
                for (entry in fieldViews.entries)
                    entry.key.showEdit(entry.value, details)
            }
        }

        /** A tap on the row [view]: its value goes to the editor in a picking context, else it is edited. */
        private fun onFieldClick(view: View) {
            val field = fieldViews[view] ?: return
            if (!placeholders.ensureAccess(true, "Brand Kit Fields")) return

            withUserDetails { details ->
                placeholders.lastFieldKey = field.key
                val value = field.getValue(details)
                val activity = placeholders.activity

                if (!value.isNullOrEmpty() && placeholders.pickingFlow && !placeholders.brandKitContext.isRestricted())
                    Event("cmdTextChanged", value).post(0L)
                else if (activity != null)
                    field.edit(activity, value, EditFieldAction(this, view as ViewGroup, field))
            }
        }

        /** Shows [field] (its title and value) in this row; a row without a field hides. */
        fun View.showEdit(field: BrandKitField?) = showEdit(field, Cache.userDetails)

        private fun View.showEdit(field: BrandKitField?, details: Map<String, Collection<String>>?) {
            val value = field?.let { details?.let { d -> it.getValue(d) } }
            visibility = if (field != null && !value.isNullOrEmpty()) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.tvTitle)?.text = field?.title
            findViewById<TextView>(R.id.tvContent)?.text = value
        }

        /**
         * Runs [callback] with the user's details: the stored ones, else once fetched (with
         * [wait], showing that they load).
         */
        fun withDetails(wait: Boolean, callback: (Map<String, List<String>>) -> Unit) {
            val stored = Cache.userDetails
            if (stored != null) {
                callback(stored.mapValues { it.value.toList() })
                return
            }

            val activity = placeholders.activity ?: return
            if (wait)
                setProgressShown(true)

            activity.fetchUserDetails(
                onError = UserDetailsErrorAction(this, !wait),
                onSuccess = { response, details ->
                    UserDetailsLoadedAction(this, callback)(response, details?.mapValues { it.value.toList() } ?: emptyMap())
                }
            )
        }

        /** Runs [callback] with the user's details, showing that they load; see [withDetails]. */
        fun withUserDetails(callback: (Map<String, List<String>>) -> Unit) = withDetails(true, callback)

        /** Shows (after a moment) or hides that the details load. */
        fun setProgressShown(shown: Boolean) {
            progressShown = shown
            if (shown)
                handler.postDelayed({ if (progressShown && placeholders.isAdded) progressView.alpha = 0.5f }, PROGRESS_DELAY)
            else
                progressView.alpha = 1f
        }
    }

    /**
     * The section of the kit's logos and icons, shown as they are loaded (see
     * [LogoAssetsLoadedCallback]).
     */
    class LogosOrIconsViewHolder(val placeholders: BrandKitElementsWithPlaceholders<*>, v: View) :
        com.dorderio.core.base.recycler.ItemViewHolder<BrandKitAsset>(recyclerOf(placeholders), v) {

        private val images = listOfNotNull<ImageView>(v.findViewById(R.id.ivImage1), v.findViewById(R.id.ivImage2))

        override fun onPosition(position: Int) {
            applyLogoAssets(emptyMap())
        }

        /**
         * Shows the logos: [assets] by placeholder key ("logo", "icon") where given, else the
         * kit's first logos.
         */
        fun applyLogoAssets(assets: Map<String, List<BrandKitElement>>) {
            val logos = LOGO_PLACEHOLDERS.mapNotNull { assets[it]?.firstOrNull() }.ifEmpty {
                getLogos(placeholders.brandKitContext).let { folders -> (0 until folders.size()).flatMap { folders.valueAt(it) } }
            }
            images.forEachIndexed { i, image ->
                val url = logos.getOrNull(i)?.thumbUrl
                if (url.isNullOrEmpty()) image.setImageDrawable(null) else Picasso.get().load(url).fit().centerInside().into(image)
            }
        }
    }

    companion object {
        /** The section of the company's logo and logomark. */
        const val SECTION_LOGOS_COMPANY = 20
        /** The section of the company's colours and palettes. */
        const val SECTION_PALETTES_COMPANY = 21
        /** The section of the user's logo and logomark. */
        const val SECTION_LOGOS_USER = 22
        /** The section of the user's colours and palettes. */
        const val SECTION_PALETTES_USER = 23
        /** The section of the user's details. */
        const val SECTION_FIELDS = 24
        /** The row that adds an item, when a screen has one. */
        const val SECTION_ADD = 25

        /** The request code of the colour picker the palettes open. */
        const val REQUEST_COLOR = 9103

        /** The most colours in a palette (and in the default colours). */
        const val MAX_COLORS = 6

        /** The placeholder contents of the logos section: the logo and the logomark. */
        val LOGO_PLACEHOLDERS = listOf("logo", "icon")

        /** The faint colour of the place where the next colour goes. */
        private const val NEXT_COLOR_PLACE = 0x22000000

        /** How long a load takes before a section shows that it loads. */
        private const val PROGRESS_DELAY = 300L

        @Suppress("UNCHECKED_CAST")
        private fun recyclerOf(placeholders: BrandKitElementsWithPlaceholders<*>): Recycler<BrandKitAsset> =
            placeholders as Recycler<BrandKitAsset>
    }
}
