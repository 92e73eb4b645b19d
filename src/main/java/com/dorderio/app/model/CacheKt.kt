/*
 * Keeps the app's in-memory caches consistent and mirrors parts of them to preferences: endpoint
 * responses, pagination state, brand kit data split between company and personal slots, project
 * and folder lists, saved format orders and follow counts. Project changes go through one path:
 * update each cached list holding the project, persist the changed lists, then post events so open
 * screens refresh. Pagination state is shared through one map, so removing a project also moves
 * the offset and page the next load uses. Format orders are merged against saved id lists and
 * saved again when the two differ.
 */
package com.dorderio.app.model

import android.content.Context
import android.util.LongSparseArray
import config.ConfigLoader as ApiHeaders
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.network.EditorSaveService
import com.dorderio.app.utilities.findPdfProjectPath
import com.dorderio.app.utilities.getFormatOrder
import com.dorderio.app.utilities.getPreSignInCountryCode
import com.dorderio.app.utilities.getPreferencesEditor
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.getUserLocale
import com.dorderio.app.utilities.saveFormatOrder
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.asNumber
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.core.util.startNotificationService
import com.dorderio.core.util.serialized as toJsonString
import com.google.gson.reflect.TypeToken
import logging.logException
import com.dorderio.app.model.AccountInfo
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.PaginationData
import com.dorderio.app.model.PdfImportStatus
import com.dorderio.app.model.ProjectFolder
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import common.getInt
import common.getString
import common.getStringSet
import common.putObject as putAsJson
import common.putObject as putJson
import common.remove
import common.put as setInt
import common.putObject as setJson
import common.put as setStringSet
import adapters.SuggestionAdapter
import extensions.isActive as isUsable
import java.io.File

/**
 * Stores the response under the string exactly as given, and a null result evicts it; the reader
 * below looks up only the https form of a key.
 */
fun String.cacheEndpointResult(result: JSONObject?) {
    if (result != null)
        Cache.stringCache[this] = result.toString()
    else
        Cache.stringCache.remove(this)
}

/**
 * Looks up the https form first, then retries with the "/companies/1/" segment swapped for the
 * other company path, so either spelling finds the entry.
 */
val String.cachedEndpointResult: String?
    get() = replace("http://", "https://").let { Cache.stringCache[it] ?: Cache.stringCache[it.replace("/companies/1/", "/companies/dorderio/")] }

/**
 * Creates the entry on first access and stores it, so every later call with the same key returns
 * and mutates the same instance.
 */
val String.paginationData: PaginationData
    get() {
        var p = Cache.brandKitsByKey[this]

        if (p == null) {
            p = PaginationData()
            Cache.brandKitsByKey[this] = p
        }

        return p
    }

val Recycler<*>.paginationData: PaginationData get() = paginationKey.paginationData

/**
 * The condition lambda runs only after the cheaper checks pass; the last check needs the last
 * visible row within threshold of the end, e.g. 20 items and threshold 3 need position 16 or
 * later.
 */
fun Recycler<*>.hasMorePages(allowEmpty: Boolean, threshold: Int, condition: () -> Boolean): Boolean =
    (fragment?.isUsable() ?: true) && paginated && (allowEmpty || !isEmpty) && condition() &&
            lastVisiblePosition(layoutManager) >= items.size - 1 - threshold

/**
 * These brand kit accessors all read or write the company slot when isCompany is set and the
 * personal slot otherwise, so both kinds never share a list.
 */
var BrandKitContext.licenses: Map<String, List<BrandKitAsset>>?
    get() = if (isCompany) Cache.companyAssets else Cache.userAssets
    set(licenses) {
        if (isCompany) Cache.companyAssets = licenses else Cache.userAssets = licenses
    }

val BrandKitContext.palettes: List<BrandKitPalette>? get() = if (isCompany) Cache.companyPalettes else Cache.userPalettes

var BrandKitContext.colors: List<BrandKitColor>?
    get() = if (isCompany) Cache.companyGroups else Cache.userGroups
    set(colors) {
        if (isCompany) Cache.companyGroups = colors else Cache.userGroups = colors
    }

val BrandKitContext.folders: LongSparseArray<List<BrandKitFolder>> get() = if (isCompany) Cache.companyItems else Cache.userItems

var BrandKitContext.fontFamilies: List<FontFamily>?
    get() = if (isCompany) Cache.companyFontFamilies else Cache.userFontFamilies
    set(fontFamilies) {
        if (isCompany) Cache.companyFontFamilies = fontFamilies else Cache.userFontFamilies = fontFamilies
    }

var BrandKitContext.fonts: List<BrandKitFont>?
    get() = if (isCompany) Cache.companyFonts else Cache.userFonts
    set(fonts) {
        if (isCompany) Cache.companyFonts = fonts else Cache.userFonts = fonts
    }

val BrandKitContext.images: LongSparseArray<List<BrandKitImage>> get() = if (isCompany) Cache.companyBrandKitImages else Cache.userBrandKitImages

val BrandKitContext.logos: LongSparseArray<List<BrandKitLogo>> get() = if (isCompany) Cache.companyLayers else Cache.userLayers

val BrandKitContext.texts: LongSparseArray<List<BrandKitText>> get() = if (isCompany) Cache.companyBackgrounds else Cache.userBackgrounds

val BrandKitContext.icons: LongSparseArray<List<BrandKitIcon>> get() = if (isCompany) Cache.companyElements else Cache.userElements

val BrandKitContext.content: List<BrandKitContent>? get() = if (isCompany) Cache.companyContents else Cache.userContents

/**
 * Returns a pair of the versioned URL known for [endpoint] and the endpoint identifier to use with it. If no versioned URL is known,
 * the pair holds [endpoint] followed by [suffixIfNotFound] and the default endpoint identifier.
 */
fun getEndpointUrl(endpoint: String?, suffixIfNotFound: String): Pair<String, String> =
        (Cache.versionedEndpoints[endpoint] ?: Cache.versionedEndpoints["api/$endpoint"])?.let { it to ApiHeaders.ConfigLoader.appEndpoint } ?:
            endpoint + suffixIfNotFound to ApiHeaders.ConfigLoader.defaultEndpoint

/**
 * The in-memory list is always replaced; only non-folder keys are also written to preferences,
 * under a key suffixed with the current environment.
 */
fun cacheProjectFolders(dataKey: String, folders: MutableList<ProjectFolder>) {
    Cache.pagesByKey[dataKey] = folders

    if (dataKey.startsWith("Folder_"))
        return

    getPreferencesEditor().putJson("prefsKeyProjectFoldersCacheFor_$dataKey${Cache.environmentSuffix}", folders, object : TypeToken<List<ProjectFolder>>() { }).apply()
}

/**
 * Memory is updated first; persistence skips search and folder keys.
 */
fun cacheProjects(dataKey: String, projects: MutableList<Project>) {
    Cache.projectsByKey[dataKey] = projects
    persistProjects(dataKey, projects)
}

/**
 * Writes the project list and its pagination data in one editor transaction, so both are saved
 * together.
 */
private fun persistProjects(paginationKey: String, projects: List<Project>) {
    if (paginationKey.startsWith("Search_") || paginationKey.startsWith("Folder_"))
        return

    getPreferencesEditor()
            .putJson("prefsKeyProjectsCacheFor_$paginationKey${Cache.environmentSuffix}", projects, object : TypeToken<List<Project>>() { })
            .putAsJson("prefsKeyProjectsPaginationDataFor$paginationKey${Cache.environmentSuffix}", paginationKey.paginationData)
            .apply()
}

/**
 * Removes a deleted project from caches and pending states, then tells listeners; raw PDFs skip
 * the cache work because they are never cached.
 */
fun Context.deleteAndNotify(project: Project) {
    val p = getPrefs()

    if (!project.isRawPdf) {
        // Each removal also rewinds that list's pagination data and re-persists the list.
        for (e in Cache.projectsByKey)
            e.value.removeFromCache(e.key, project)

        // The path is resolved here because only a found path means there are saved PDF entries to
        // prune.
        project.path = findPdfProjectPath(project.encodedId) ?: ""

        if (project.path.isNotEmpty()) {
            // Copied into a new set so the set read from preferences is not changed in place;
            // entries are stored as "encodedId:..." and are matched by that prefix.
            val newPdfProjects = HashSet(p.getStringSet("prefsKeyPdfProjects"))
            newPdfProjects.removeAll { it.startsWith("${project.encodedId}:") }
            p.setStringSet("prefsKeyPdfProjects", newPdfProjects)
        }

        if (EditorSaveService.isRunning()) {
            // A running save service receives a cancel intent for this project so it stops working
            // on a deleted item.
            startNotificationService(intentFor<EditorSaveService>("item" to project.encodedId, "argProject" to project.toJsonString(), "CANCEL" to true).setData(null))
        }
    } else if (project.originalPath != null) {
        // File deletion runs off the calling thread; any failure is only logged.
        p.runAsync {
            try {
                File(project.path).delete()
            } catch (e: Throwable) {
                logException(6, e)
            }
        }
    }

    // A stored "{}" counts as no status; a value that fails to parse is logged and also treated as
    // none.
    val importStatus = try {
        p.getString("prefsKeyPdfImportStatus", null)?.takeIf { it != "{}" }?.deserialize(object : TypeToken<PdfImportStatus?>() { })
    } catch (e: Throwable) {
        logException(6, e)
        null
    }

    // The status belongs to this project if its file URL matches any of the display URL, current
    // path or original path.
    if (importStatus != null && (importStatus.fileUrl == project.displayUrl || importStatus.fileUrl == project.path || importStatus.fileUrl == project.originalPath)) {
        p.remove("prefsKeyPdfImportStatus")
        Event("cmdPdfImportSuccess").post(0L)
    }

    val convertStatus = try {
        p.getString("prefsKeyConvertStatus", null)?.takeIf { it != "{}" }?.deserialize(object : TypeToken<PdfImportStatus?>() { })
    } catch (e: Throwable) {
        logException(6, e)
        null
    }

    if (convertStatus != null && (convertStatus.fileUrl == project.displayUrl || convertStatus.fileUrl == project.path || convertStatus.fileUrl == project.originalPath)) {
        p.remove("prefsKeyConvertStatus")
        Event("cmdPdfConvertSuccess").post(0L)
    }

    Event("cmdDeleteProject", project = project).post(0L)

    // Clearing the last-edited record keeps later code from reopening a deleted project.
    if (project.encodedId == p.getString("prefsKeyLastEditedProject"))
        Project.clearLastEdited(this)
}

/**
 * Returns Unit when the project was found and removed and null otherwise, so callers can branch
 * with ?: or ?.let.
 */
fun MutableList<Project>.removeFromCache(dataKey: String, project: Project): Unit? {
    val cachedProject = firstOrNull { it.encodedId == project.encodedId }

    return if (cachedProject != null) {
        remove(cachedProject)

        dataKey.paginationData.let {
            // An offset at zero steps back one page before the decrement, e.g. page 2, offset 0
            // becomes page 1, offset -1.
            if (it.offset == 0 && it.page > 0)
                it.page--
            it.offset--
            // Reset an offset that drifted too far below zero
            if (it.offset <= -10) it.offset = 0
        }

        // Persistence again skips search and folder keys, so those lists change only in memory.
        persistProjects(dataKey, this)

        Unit
    } else null
}

/**
 * Updates a given project in all caches and posts the project update events ([skipPageOrder] and [toTop] are passed on to them).
 */
fun updateProjectInCaches(context: Context, project: Project, skipPageOrder: Boolean = false, toTop: Boolean = false) {
    // Raw PDFs are not held in project lists, but their events are still posted.
    if (!project.isRawPdf) {
        replaceProjectInCaches(project, toTop)
    }

    postProjectUpdateEvents(context, project, toTop, skipPageOrder)
}

/**
 * Replaces the project in every cached list that contains it.
 *
 * @return `true` if the project was replaced in the list cached under [paginationKeyForEPost].
 */
private fun replaceProjectInCaches(project: Project, toTop: Boolean, paginationKeyForEPost: String? = null): Boolean {
    var updated = false

    // Every cached list is scanned even when a target key is given; the key only decides the
    // return value.
    for ((paginationKey, projects) in Cache.projectsByKey) {
        val cachedProject = projects.firstOrNull { it.encodedId == project.encodedId }

        if (cachedProject != null) {
            // With toTop the project moves to the front; otherwise it keeps its index, so list
            // order is unchanged.
            if (toTop) {
                projects.remove(cachedProject)
                projects.add(0, project)
            } else {
                projects[projects.indexOf(cachedProject)] = project
            }

            // Only the project list is rewritten here; pagination data stored beside it is left as
            // it was.
            getPrefs().setJson("prefsKeyProjectsCacheFor_$paginationKey${Cache.environmentSuffix}", projects, object : TypeToken<List<Project>>() { })

            if (paginationKey == paginationKeyForEPost)
                updated = true
        }
    }

    return updated
}

/**
 * Adds a given project to all relevant caches of the signed in user and posts the project update events ([forceEditor] and [toTop] are
 * passed on to them).
 */
fun addProjectToCaches(context: Context, project: Project, folderId: Long, forceEditor: Boolean = false, toTop: Boolean = true) {
    // Candidate key prefixes are the user's project keys, their "Search_" forms and, when a folder
    // is given, "Folder_".
    val paginationKeys = Cache.userProjectKeys.toMutableList().apply {
        for (key in toList())
            add("Search_$key")

        if (folderId != 0L)
            add("Folder_")
    }

    val userId = getUserId()

    if (!project.isRawPdf) {
        // Only lists belonging to the signed in user are touched, judged by the key containing the
        // user id.
        val paginationKeysToAdd = Cache.projectsByKey.filter { (paginationKey, _) ->
            paginationKeys.any { paginationKey.startsWith(it) } && paginationKey.contains(userId)
        }

        var added = false

        for ((paginationKey, page) in paginationKeysToAdd) {
            // A list already holding the project gets it replaced; otherwise search lists take it
            // only if the title matches the query after '_', folder lists only for the matching
            // folder id, and other lists only when no folder (id 0 or less) is given.
            val keepProject = !replaceProjectInCaches(project, toTop, paginationKey) && when {
                paginationKey.startsWith("Search_") -> SuggestionAdapter.matcher.matches(project.title, paginationKey.substringAfter('_'), false)
                paginationKey.startsWith("Folder_") -> folderId != 0L && folderId.toString() == paginationKey.substringAfter('_')
                else -> folderId <= 0L
            }

            if (keepProject) {
                page.add(0, project)
                added = true
            }
        }

        // The created-projects counter is bumped only when it already exists in preferences.
        if (added && getPrefs().contains("prefsKeyProjectsCreated"))
            getPrefs().setInt("prefsKeyProjectsCreated", getPrefs().getInt("prefsKeyProjectsCreated") + 1)

        // With no matching user list, any cached copy elsewhere is still replaced.
        if (paginationKeysToAdd.isEmpty())
            replaceProjectInCaches(project, toTop)
    }

    postProjectUpdateEvents(context, project, toTop, forceEditor = forceEditor)
}

private fun postProjectUpdateEvents(context: Context, project: Project, toTop: Boolean, skipPageOrder: Boolean = false, forceEditor: Boolean = false) {
    // Updates the last-edited record when forced or when this project is already the last edited
    // one.
    if (forceEditor || getPrefs().getString("prefsKeyLastEditedProject") == project.encodedId)
        Project.rememberLastEdited(context, project, project.encodedId)

    Event("cmdUpdateProject", project = project, boolean = toTop).post(0L)

    if (!skipPageOrder)
        // Skipped when the caller handles page order itself.
        Event("cmdUpdateProjectInPageOrder", project = project, boolean = toTop).post(0L)

    // A forced editor update already re-stored the project as last edited, so the editor event is
    // left out.
    if (!forceEditor)
        Event("cmdUpdateProjectInEditor", project = project).post(0L)
}

/**
 * Orders items by the id list saved under id, building the list when none exists, merging new and
 * missing ids otherwise, and recursing into children.
 */
fun <T : AccountInfo> List<T>.updateFormatOrder(id: String): List<T> {
    if (isEmpty())
        return this
    val l = toMutableList()
    val ids = getFormatOrder(id)

    // No saved order yet: the current order becomes the saved one, after the country rule below
    // when id is non-empty.
    if (ids.isEmpty()) {
        val currencies = mutableMapOf<String, String>()

        for (item in this) {
            item.children = item.children.updateFormatOrder(item.id)
            (item as? CachedAccount)?.countryCode?.let {
                currencies[item.id] = it
            }
            ids += item.id
        }

        if (id.isNotEmpty()) {
            val countryCode = getPreSignInCountryCode() ?: getUserLocale().country
            val isUs = countryCode.equals("US", true)

            // Formats with country code "in" go to the top for US users and to the bottom for everyone else
            val indiaFormatIds = ids.filterTo(mutableListOf<String>()) { currencies[it] == "in" }
            if (indiaFormatIds.isNotEmpty())
                ids.removeAll(indiaFormatIds).also { success -> if (success) {
                    if (isUs)
                        ids.addAll(0, indiaFormatIds)
                    else
                        ids.addAll(indiaFormatIds)
                }}

            if (l.size > 1)
                l.sortBy { ids.indexOf(it.id) }
        }

        saveFormatOrder(ids, id)
    } else if (id == "CUSTOM_FORMATS") {
        if (l.size > 1)
            l.sortBy { ids.indexOf(it.id) }
    } else {
        // Merge example: saved [x, y], items [y, z]; z is inserted at its index 1 giving [x, z,
        // y], then x is removed as no item has it, leaving [z, y], which is saved and used to
        // sort.
        var hasRemoteLocalDifference = false

        val idsInCurrentTask = mutableMapOf<String, AccountInfo>().apply {
            l.forEachIndexed { index, item ->
                this[item.id] = item
                if (!ids.contains(item.id)) {
                    if (index < ids.size)
                        ids.add(index, item.id)
                    else
                        ids += item.id
                    hasRemoteLocalDifference = true
                }
            }
        }

        ids.iterator().let {
            while (it.hasNext()) {
                val id = it.next()

                // "CUSTOM_FORMATS" is kept in every saved order even without a matching item.
                if (!idsInCurrentTask.containsKey(id) && id != "CUSTOM_FORMATS") {
                    it.remove()
                    hasRemoteLocalDifference = true
                    continue
                }

                val item = idsInCurrentTask[id]
                if (item != null)
                    item.children = item.children.updateFormatOrder(item.id)
            }
        }

        if (hasRemoteLocalDifference)
            saveFormatOrder(ids, id)

        if (l.size > 1)
            l.sortBy { ids.indexOf(it.id) }
    }

    return l
}

/**
 * Each kept palette becomes a "SECTION" header carrying its title and id, followed by its colors;
 * e.g. palettes A with 2 colors and B with none, includeEmpty false, give [SECTION A, c1, c2].
 */
fun flattenPalettes(palettes: List<BrandKitPalette>, includeEmpty: Boolean): List<BrandKitColor> =
    mutableListOf<BrandKitColor>().apply {
        for (palette in palettes)
            if (includeEmpty || palette.colors.isNotEmpty()) {
                this += BrandKitColor("SECTION").apply {
                    title = palette.title
                    paletteId = palette.paletteId
                }
                this += palette.colors
            }
    }

/**
 * Updates the follow counts cached for [userId] and for the signed in user according to [followingStatus], and the follow status
 * cached for [userId].
 *
 * @return The updated JSON cached for [userId], or `null` if there is none.
 */
fun update(userId: String, followingStatus: Int, following: Boolean): JSONObject? {
    // Status 1 decrements unless "follow" is "0" (null becomes 0); status 3 increments (null
    // becomes 1); other statuses change nothing. Returns whether the count changed.
    fun JSONObject.updateValue(key: String): Boolean {
        val currentCount = optString(key).asNumber()
        var updateCount = currentCount

        when (followingStatus) {
            1 -> if (optString("follow", "2") != "0")
                updateCount = updateCount?.let { it - 1 } ?: 0
            3 -> updateCount = updateCount?.let { it + 1 } ?: 1
        }

        val toUpdate = updateCount != currentCount

        if (toUpdate && updateCount != null)
            put(key, updateCount.toString())

        return toUpdate
    }

    Cache.jsonByKey[userId]?.let { userJson ->
        if (userJson.updateValue(if (following) "following" else "followers")) {
            Cache.jsonByKey[getUserId()]?.updateValue(if (following) "followers" else "following")
        }

        // Runs after the counts because the decrement rule reads the old "follow" value.
        userJson.put("follow", when (followingStatus) {
            2 -> "0"
            3 -> "1"
            else -> "2"
        })

        return userJson
    }

    // Without cached JSON for userId, only the signed in user's count is adjusted.
    Cache.jsonByKey[getUserId()]?.updateValue(if (following) "followers" else "following")

    return null
}
