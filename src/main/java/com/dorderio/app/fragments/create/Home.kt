/*
 * Acts as the home screen of the create section. It builds on the templates overview and adds
 * custom format selection, PDF editing and project creation on top. Commands that arrive on the
 * main thread through the event bus are turned into screens, dialogs and activities. Search text
 * and suggestion clicks lead to template, format, image and project screens. This fragment's
 * hashCode serves as its caller id: it is handed to dialogs and pickers, and replies are matched
 * against it. Lifecycle callbacks call every parent's version explicitly, because both
 * TemplatesOverview and PdfEditingEntryPoint define them.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.DesktopFeaturesActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.activity.main.CreateProjectEntry
import com.dorderio.app.activity.main.CustomFormatSelection
import com.dorderio.app.activity.main.TeamActivity
import com.dorderio.app.fragments.tour.PdfEditingEntryPoint
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileSource
import com.dorderio.app.model.HomeSectionType
import com.dorderio.app.model.BrandKitAsset as MediaAsset
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.createNew
import com.dorderio.app.model.projectId
import common.key as screenKey
import com.dorderio.app.utilities.activeCompanyIdString as companyKey
import com.dorderio.app.utilities.userId as userKey
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.sendCommand as postCommand
import com.dorderio.app.utilities.*
import com.dorderio.app.utilities.test.projects
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.*
import resources.getString as formatString
import resources.dp as dpToPx
import com.dorderio.core.util.*
import com.dorderio.flyers.R
import de.greenrobot.event.EventBus
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import search.SearchSuggestions
import com.dorderio.core.base.recycler.isVisibleToUser
import extensions.isAlive as isFragmentUsable
import extensions.withArguments
import utils.setCallerId
import org.jetbrains.anko.startActivity
import com.dorderio.app.utilities.videoEditorEnabled as hasVideoFeature
import com.dorderio.app.utilities.fileConversionEnabled as hasConvertFeature
import com.dorderio.app.utilities.pdfEditorEnabled as hasPdfFeature
import com.dorderio.app.utilities.backgroundRemovalEnabled as hasBackgroundRemoval
import com.dorderio.app.utilities.activeCompany as company
import com.dorderio.core.base.runDelayed as postOnUi
import common.put as setPreference
import views.setPaddingBottom

class Home : TemplatesOverview(), CustomFormatSelection, PdfEditingEntryPoint, CreateProjectEntry {

    companion object {
        const val SEARCH_MY_PROJECTS_KEY = "SEARCH_MY_PROJECTS"
        const val SEARCH_ALL_IMAGES_KEY = "SEARCH_ALL_IMAGES"

        /**
         * Does nothing if the fragment is detached. Otherwise it posts the projects drawer item
         * first, then starts the video editor with the project's id under "argProjectId".
         */
        fun openVideoProject(home: Home, project: VideoProject) {
            val activity = home.activity ?: return

            val intent = home.videoEditorIntent("argProjectId" to project.projectId)
            home.postDrawerItemEvent()
            activity.startActivity(intent)
        }

        /**
         * Shows the FAB only when Home is visible and usable and nothing sits on the parent back
         * stack. "cmdHomeScreenNowVisible" is sent in every case and carries this instance's
         * hashCode.
         */
        fun updateFabVisibility(home: Home) {
            if (home.isVisibleToUser && home.isFragmentUsable && home.parentFragmentManager.backStackEntryCount == 0)
                Event("cmdShowFab", projects.button.add.key).send()

            Event("cmdHomeScreenNowVisible", home.hashCode()).send()
        }
    }

    override val homeScreen = Screen.HOME
    override val isHomeEnabled = false
    override val isAutomatedFirst = true
    override val analyticsTag = "home"

    /**
     * Start values for state the mixed-in interfaces read and write. Every feature flag starts
     * off, and the PDF format and page count start as null.
     */
    override var isCustomFormatEnabled: Boolean = false
    override var isPdfEditingEnabled: Boolean = false
    override var isAutomationEnabled: Boolean = false
    override var searchExpanded: Boolean = false
    override var pdfFormat: ConvertToPdfService.Format? = null
    override var pageCount: Int? = null

    override val hostActivity: ToolbarActivity?
        get() = toolbarActivity

    override val fragment: Home
        get() = this

    private fun postDrawerItemEvent() {
        EventBus.getDefault().post(DrawerItem.projectsItem())
    }

    /**
     * The FAB check goes through runDelayed instead of running inline. Both onResume and
     * setVisibleToUser go through here.
     */
    private fun postDelayedFabUpdate() {
        postOnUi { updateFabVisibility(this) }
    }

    override fun getDefaultCollectionId(): Long? = null

    /**
     * Any company workspace hides every section except TEMPLATES and GET_STARTED. Example: in a
     * personal workspace where video, conversion, PDF and background removal are all off, TOOLS is
     * hidden. The when has no else branch, so a new HomeSectionType value has to get a case here
     * before this compiles.
     */
    override val HomeSectionType.isDisplayed: Boolean get() {
        return when (this) {
            HomeSectionType.TEMPLATES -> true
            HomeSectionType.GET_STARTED -> true
            HomeSectionType.COLLECTIONS -> !isCompanyWorkspace()
            HomeSectionType.AUTOMATED -> !isCompanyWorkspace() && TemplateCollection.AUTOMATED.isAvailable()
            HomeSectionType.TOOLS -> (hasVideoFeature() || hasConvertFeature() || hasPdfFeature() || hasBackgroundRemoval()) && !isCompanyWorkspace()
            HomeSectionType.APPS -> !hideApps && !isCompanyWorkspace()
        }
    }

    /**
     * PdfEditingEntryPoint sees every event first. The TemplatesOverview and CustomFormatSelection
     * handlers only get commands that no branch below matches.
     */
    override fun onEventMainThread(event: Event) {
        super<PdfEditingEntryPoint>.onEventMainThread(event)

        when (event.command) {
            "cmdFabPressed" -> {
                // Only reacts to FAB number 0. A PDF app opens the editor directly. With video or
                // PDF features on, a picker dialog opens, and its caller id is this hashCode, the
                // same value cmdExecuteAction compares event.number against. Without either
                // feature, the generic CREATE drawer item is posted.
                if (event.number == 0 && isVisibleToUser && isFragmentUsable) {
                    if (isPdfApp())
                        openPdfEditor()
                    else if (hasVideoFeature() || hasPdfFeature()) {
                        toolbarActivity?.let { activity ->
                            val fragment = (if (isVideoApp()) DialogScreen.VIDEO_PART_OPTIONS else DialogScreen.CREATE_PICKER).create()
                            fragment.setCallerId(hashCode().toLong())
                            activity.showDialogFragment(fragment)
                        }
                    } else {
                        EventBus.getDefault().post(DrawerItem.CREATE)
                    }
                }
            }
            "cmdStartTemplateAutomationActivity" ->
                lifecycleScope.launchSafely {
                    // The flag and visibility checks run inside the coroutine, so a hidden or
                    // unusable fragment does no campaign loading.
                    if (event.flag != true || !isVisibleToUser || !isFragmentUsable)
                        return@launchSafely

                    // Campaigns are loaded on the IO dispatcher; the rest of the block goes on
                    // after the load.
                    val formats = withContext(ioDispatcher()) {
                        formatsRepository.campaigns(company)
                    }
                    // event.item must match a key in itemSet, and that key must then match a
                    // loaded campaign. If either lookup misses, f is null and nothing happens. The
                    // same goes for a campaign that is not automatable.
                    val key = itemSet.firstOrNull {
                        it.key == event.item
                    }?.key
                    val f = if (key != null)
                        formats.firstOrNull { it.key == key }
                    else
                        null

                    // Branches are checked in order. Example: with showAll true and a premium
                    // campaign, the first branch fails on !showAll and the second fails on
                    // isPremium, so canAutomate() decides between the automation activity and
                    // promptUpgrade(). A null companyId is sent as 0.
                    if (f != null && f.isAutomatable) {
                        if (!showAll && f.isPremium && !hasProPlan())
                            activity.offerUpgrade("Automate collection", proPlan = true)
                        else if (showAll && !f.isPremium)
                            intentFor<MoreAppsActivity>(
                                "index" to App.FLUER.ordinal
                            )?.let { startActivity(it) }
                        else if (canAutomate())
                            intentFor<TemplateAutomationActivity>(
                                "argCampaignId" to f.campaignId,
                                "argCompanyId" to (f.companyId ?: 0L),
                                "text" to f.name
                            )?.let { startActivity(it) }
                        else
                            promptUpgrade()
                    }
                }
            "cmdSplitPdf" -> {
                // Split and merge open the same convert screen in create-flow mode; only the
                // action name differs. Both are pushed onto the back stack.
                toolbarActivity?.let { activity ->
                    val fragment = DrawerItem.CONVERT.screen.create()
                    fragment.withArguments(
                        "argCreateFlow" to true,
                        "argAction" to PdfConvertService.Action.SPLIT_PDF.name
                    )
                    activity.showFragment(fragment, R.id.container, addToBackStack = true)
                }
            }
            "cmdMergePdf" -> {
                toolbarActivity?.let { activity ->
                    val fragment = DrawerItem.CONVERT.screen.create()
                    fragment.withArguments(
                        "argCreateFlow" to true,
                        "argAction" to PdfConvertService.Action.MERGE_PDF.name
                    )
                    activity.showFragment(fragment, R.id.container, addToBackStack = true)
                }
            }
            "cmdStartBackgroundRemoval" -> {
                // Background removal goes through the photo picker, with its flow set to
                // "REMOVE_BACKGROUND" and the hint shown.
                toolbarActivity?.startActivity<PhotoPickerActivity>(
                    "argMediaPickingFlow" to "REMOVE_BACKGROUND",
                    "argShowHint" to true
                )
            }
            "cmdTryAnimation" -> {
                openCreateProject(this)
            }
            "cmdInviteTeam" -> {
                intentFor<TeamActivity>()?.let { startActivity(it) }
            }
            "cmdStartVideoEdit" -> {
                toolbarActivity?.let { activity ->
                    val fragment = DialogScreen.VIDEO_PART_OPTIONS.create()
                    fragment.setCallerId(hashCode().toLong())
                    activity.showDialogFragment(fragment)
                }
            }
            "cmdExecuteAction" -> {
                // Only actions addressed to this instance, through its hashCode, are handled.
                // MY_PDFS opens the user's PDFs and returns early, so neither when block below
                // runs for it.
                if (event.number == hashCode()) {
                    if (event.data == FileSource.MY_PDFS) {
                        toolbarActivity?.let { activity ->
                            val fragment = Screen.USER_PDFS.create()
                            fragment.withArguments(
                                "argCreateFlow" to true,
                                "argEditing" to (event.flag == true)
                            )
                            activity.showFragment(fragment, R.id.container, addToBackStack = true)
                        }
                        return
                    }

                    // event.data is tried first as a CreateFlow and then as a VideoPart.Type. A
                    // value of one enum fails the safe cast to the other, becomes null and falls
                    // into else, so for a given action only one of the two blocks acts.
                    when (event.data as? CreateFlow) {
                        CreateFlow.SOCIAL -> openTemplateCollection(TemplateCollection.SOCIAL_MEDIA)
                        CreateFlow.PRINT -> openTemplateCollection(TemplateCollection.PRINTABLES)
                        (CreateFlow.VIDEO) -> {
                            toolbarActivity?.let { activity ->
                                val fragment = DialogScreen.VIDEO_PART_OPTIONS.create()
                                fragment.setCallerId(hashCode().toLong())
                                activity.showDialogFragment(fragment)
                            }
                        }
                        (CreateFlow.ADD_PDF) -> {
                            postCommand("cmdStartPdfEdit")
                        }
                        (CreateFlow.CONVERT) -> {
                            postCommand("cmdShowConvertScreen")
                        }
                        (CreateFlow.CUSTOM_FORMAT) -> {
                            // Sizes already held are used when both sizes and categories are
                            // non-empty. Otherwise they are fetched with the progress indicator
                            // shown. The indicator is hidden before the response is checked, and a
                            // failed fetch shows an error toast instead of the dialog.
                            lifecycleScope.launch {
                                if (sizeRepository.sizes.isNotEmpty() && sizeRepository.categories.isNotEmpty()) {
                                    toolbarActivity?.showDialog(DialogScreen.CUSTOM_FORMAT)
                                } else {
                                    setProgressVisibility(View.VISIBLE)
                                    val response = sizeRepository.fetchSizes()
                                    setProgressVisibility(View.GONE)

                                    if (response.isSuccessful) {
                                        toolbarActivity?.showDialog(DialogScreen.CUSTOM_FORMAT)
                                    } else {
                                        showErrorToast()
                                    }
                                }
                            }
                        }
                        CreateFlow.CREATE_TEMPLATE ->
                            intentFor<DesktopFeaturesActivity>("argReason" to "Create template")?.let { startActivity(it) }
                        else -> {}
                    }

                    when (event.data as? VideoPart.Type) {
                        // Each picker gets this hashCode as "item". cmdBrandKitElementSelected and
                        // cmdMediaSelected later compare event.text with the same string to
                        // recognise their own replies.
                        VideoPart.Type.VIDEO ->
                            intentFor<VideoPickerActivity>(
                                "argMediaPickingFlow" to "VIDEO",
                                "argDisableOnlineOptions" to true,
                                "argOfferSeparateGifOption" to true,
                                "item" to hashCode().toString()
                            )?.let { startActivity(it) }
                        VideoPart.Type.IMAGE ->
                            intentFor<PhotoPickerActivity>(
                                "argMediaPickingFlow" to "IMAGE_FOR_VIDEO",
                                "argOfferSeparateGifOption" to true,
                                "item" to hashCode().toString()
                            )?.let { startActivity(it) }
                        // A blank part needs a live activity to create the project. The new
                        // project opens in the video editor once createNew calls back.
                        VideoPart.Type.BLANK -> {
                            val activity = activity ?: return

                            VideoProject.createNew(activity) {
                                openVideoProject(this, it)
                            }
                        }
                        else -> {}
                    }
                }
            }
            "cmdBrandKitElementSelected" -> {
                val flow = event.mediaPickingFlow
                // Acts only on video-flow selections tagged with this instance's id. A brand kit
                // asset must also have a media URL; otherwise the event is ignored.
                if ((flow == MediaPickingFlow.VIDEO || flow == MediaPickingFlow.IMAGE_FOR_VIDEO) && event.text == hashCode().toString()) {
                    val pickedMedia = event.data as? MediaAsset

                    if (pickedMedia?.media?.url != null) {
                        // The id is cleared before reposting, so when the event comes back after
                        // 1000 ms this branch no longer matches it. The projects drawer item is
                        // posted in between.
                        event.text = null
                        postDrawerItemEvent()
                        event.repost(1000L)
                    }
                }
            }
            "cmdMediaSelected" -> {
                val flow = event.mediaPickingFlow
                // Same handoff as the brand kit branch, without the URL check.
                if ((flow == MediaPickingFlow.VIDEO || flow == MediaPickingFlow.IMAGE_FOR_VIDEO) && event.text == hashCode().toString()) {
                    event.text = null
                    postDrawerItemEvent()
                    event.repost(1000L)
                }
            }
            else -> {
                super<TemplatesOverview>.onEventMainThread(event)
                super<CustomFormatSelection>.onEventMainThread(event)
            }
        }
    }

    /**
     * A submitted query opens the templates screen with "search_query" and the company arguments,
     * on the back stack. Returning true marks the query as handled.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        toolbarActivity?.let { activity ->
            val fragment = Screen.TEMPLATES.create()
            fragment.withArguments("search_query" to query)
            fragment.putCompanyArguments()
            activity.showFragment(fragment, R.id.container, addToBackStack = true)
        }

        return true
    }

    /**
     * The first suggestion is always present. It searches the user's projects, or the user's PDFs
     * when the PDFS tab is shown. An "all images" entry is added only when image search is
     * allowed, and the default builder then adds campaign-based entries. The query is quoted, so
     * shoe appears as 'shoe'. Campaigns are read on the calling thread.
     */
    override fun searchSuggestions(query: String): List<Any> {
        val accounts = Dorderio.formatsRepository.campaigns(company)
        val text1 = formatString(if (BottomTab.PDFS.isShown()) R.string.search_s_in_my_pdfs else R.string.search_s_in_my_projects, "'$query'")
        val suggestions = mutableListOf<Any>(SearchSuggestions.Item(
                key = SEARCH_MY_PROJECTS_KEY,
                text = text1
        ))

        if (canSearchImages()) {
            val text2 = formatString(R.string.search_s_in_all_images, "'$query'")
            suggestions.add(SearchSuggestions.Item(
                    key = SEARCH_ALL_IMAGES_KEY,
                    text = text2
            ))
        }

        return getSuggestionsListDefault(query, accounts, suggestions)
    }

    override fun onSuggestionClicked(suggestion: Any): Search.Submit {
        // These fixed keys each return from here. Keys that match none of them, including non-Item
        // suggestions, whose key is null, fall through to the prefix checks below.
        when ((suggestion as? SearchSuggestions.Item)?.key) {
            SEARCH_ALL_IMAGES_KEY -> {
                // The same value is stored under one preference key per marketplace category.
                // Example: in a personal workspace with shutterstock enabled, the Vector key is
                // "prefsKeyLastSearchFor_business/marketplace/search/Vector". After that the
                // images drawer item opens, and NOTHING tells the search not to submit.
                for (category in listOf(
                    "business/marketplace/search/Image",
                    "business/marketplace/search/Illustration",
                    "business/marketplace/search/Vector"
                )) {
                    val companySuffix = if (isCompanyWorkspace()) "_company_$company" else ""
                    val shutterstockSuffix = if (!isShutterstockEnabled()) "_no_shutterstock" else ""
                    setPreference(userPrefs(), "prefsKeyLastSearchFor_$category$companySuffix$shutterstockSuffix", title)
                }
                EventBus.getDefault().post(DrawerItem.IMAGES)
                return Search.Submit.NOTHING
            }
            "MORE_FORMATS" -> {
                return super.onSuggestionClicked(suggestion)
            }
            "SEARCH_ALL_TEMPLATES" -> {
                return super.onSuggestionClicked(suggestion)
            }
            SEARCH_MY_PROJECTS_KEY -> {
                // The projects search key combines the screen key, the active company id string
                // and the user id, so each company and user pair keeps its own last search.
                val key = "${Screen.USER_PROJECTS.screenKey}_${companyKey()}_${userKey()}"
                setPreference(userPrefs(), "prefsKeyLastSearchFor_$key", title)
                postDrawerItemEvent()
                return Search.Submit.NOTHING
            }
        }

        when {
            (suggestion as? SearchSuggestions.Item)?.key?.startsWith("COMPANY") == true -> {
                val key = (suggestion as SearchSuggestions.Item).key!!
                val companyId = key.removePrefix("COMPANY").substringBefore("DOMAIN").toLong()
                val filterName = key.substringAfter("DOMAIN")

                Event("cmdOpenTemplateCollectionGroup", number = -1, text = filterName, id = companyId).send()

                return Search.Submit.NOTHING
            }
            (suggestion as? SearchSuggestions.Item)?.key?.startsWith("CAMPAIGN") == true -> {
                // The campaign lookup is only used to supply company arguments. The formats screen
                // opens even when browsing is not allowed or no campaign matches, with null
                // company id and name.
                val itemIdValue = (suggestion as SearchSuggestions.Item).key!!.removePrefix("CAMPAIGN")

                val fs = if (canBrowseCampaigns(company))
                    formatsRepository.campaigns(company).find { it.key == itemIdValue }
                else
                    null

                toolbarActivity?.let { activity ->
                    val fragment = Screen.FORMATS.create()
                    fragment.withArguments("item" to itemIdValue, "argShowTitle" to true)
                    fragment.putCompanyArguments(fs?.companyId, fs?.companyName)
                    activity.showFragment(fragment, R.id.container, addToBackStack = true)
                }

                return Search.Submit.NOTHING
            }
            (suggestion as? SearchSuggestions.Item)?.key?.startsWith("FORMAT") == true -> {
                // Finds the campaign that contains a format with this key. The templates screen
                // opens for the format either way.
                val itemIdValue = (suggestion as SearchSuggestions.Item).key!!.removePrefix("FORMAT")

                val fs = if (canBrowseCampaigns(company))
                    formatsRepository.campaigns(company).find { it.formats.any { it.key == itemIdValue } }
                else
                    null

                toolbarActivity?.let { activity ->
                    val fragment = Screen.TEMPLATES.create()
                    fragment.withArguments("item" to itemIdValue, "argShowTitle" to true)
                    fragment.putCompanyArguments(fs?.companyId, fs?.companyName)
                    activity.showFragment(fragment, R.id.container, addToBackStack = true)
                }

                return Search.Submit.NOTHING
            }

            else -> {
                // Any other suggestion goes to the parent's handling.
                return super.onSuggestionClicked(suggestion)
            }
        }
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        contentView.run {
            // 64 dp is added on top of whatever bottom padding the content view already has.
            setPaddingBottom(paddingBottom + dpToPx(64).toInt())
        }

        // The collection argument is read only on a fresh creation and is removed once read, so
        // recreating the view does not reopen the collection. An ordinal outside
        // TemplateCollection's range gives null, and nothing opens.
        if (savedInstanceState == null && arguments?.containsKey("argTemplatesCollection") == true) {
            val collection = TemplateCollection.values().getOrNull(requireArguments().getInt("argTemplatesCollection", TemplateCollection.ALL.ordinal))
            requireArguments().remove("argTemplatesCollection")

            if (collection != null)
                openTemplateCollection(collection)
        }
    }

    /**
     * TemplatesOverview always runs first, then PdfEditingEntryPoint. The same order holds in the
     * other lifecycle overrides below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super<TemplatesOverview>.onCreate(savedInstanceState)
        super<PdfEditingEntryPoint>.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<TemplatesOverview>.onSaveInstanceState(outState)
        super<PdfEditingEntryPoint>.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super<TemplatesOverview>.onRequestPermissionsResult(requestCode, permissions, grantResults)

        super<PdfEditingEntryPoint>.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The title is reset on every resume; the FAB update only runs while the fragment is visible.
     */
    override fun onResume() {
        super<TemplatesOverview>.onResume()
        super<PdfEditingEntryPoint>.onResume()

        activity?.setTitle(R.string.select_a_template)

        if (isVisibleToUser)
            postDelayedFabUpdate()
    }

    /**
     * Only becoming visible schedules a FAB update; hiding the fragment leaves the FAB as it is.
     */
    override fun setVisibleToUser(isVisibleToUser: Boolean) {
        super.setVisibleToUser(isVisibleToUser)

        if (isVisibleToUser)
            postDelayedFabUpdate()
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        super.onMenuItemActionCollapse(item)
        // Tells listeners elsewhere, over the event bus, that the search view has closed.
        Event("cmdSearchCollapsed").send()

        return true // Return true to collapse action view
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        super.onMenuItemActionExpand(item)
        // Tells listeners elsewhere, over the event bus, that the search view has opened.
        Event("cmdSearchExpanded").send()
        return true // Return true to expand the action view
    }
}
