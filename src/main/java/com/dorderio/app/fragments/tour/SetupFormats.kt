/*
 * Builds the format-selection step of a setup flow. On activity creation it reads a bundled JSON
 * asset and picks format lists by the cached user type. fillPager then trims and extends that list
 * against Cache.formats and splits it into pages, each handed to a page fragment under "item".
 * Pressing Done starts a two-phase exchange over Event posts: pages are first asked for their
 * enabled counts, and only if some are enabled are they asked to commit. pendingCount tracks the
 * replies still outstanding, and busy blocks repeated taps. Once every page has answered, the
 * screen moves on to the app theme dialog.
 */
package com.dorderio.app.fragments.tour

import analytics.Analytics
import android.os.Bundle
import android.view.View
import base.PagerFragment
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.checkOnline
import com.dorderio.app.utilities.fetchCompanyDefault
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.core.base.runDelayed as postOnUiThread
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.putTyped
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.core.view.Button
import com.dorderio.core.view.ImageView
import com.dorderio.flyers.R
import common.ScreenId
import common.get
import common.set
import logging.logError
import com.dorderio.app.model.FormatEntry
import org.json.JSONObject
import extensions.args as argumentsBundle
import streams.readStream as readString
import extensions.lifecycleActivity

/**
 * Sign up screen where the user picks document formats.
 *
 * @see [DialogScreen.SETUP_FORMATS]
 */
class SetupFormats : PagerFragment() {

    override fun isPagingEnabled() = true

    override val screen = DialogScreen.SETUP_FORMATS

    /**
     * Base number of entries per page; fillPager's page-size list starts from this value.
     */
    override val columnCount = 2

    /**
     * Candidate formats built in onActivityCreated and reconciled with Cache.formats in fillPager;
     * their order sets the order of entries across pages.
     */
    private val formatItems = ArrayList<FormatEntry>()
    /**
     * Slices of formatItems, one per pager page; the list index equals the pager position read by
     * onPageFragmentCreated.
     */
    private val formatPages = ArrayList<ArrayList<FormatEntry>>()

    /**
     * Replies still expected in the current Done phase; it is reset to pagerPages.size at the
     * start of each phase.
     */
    private var pendingCount = 0
    private var enabledCount = 0
    /**
     * Set by the Done tap; both reply events are ignored while it is false.
     */
    private var busy = false

    override val layoutId get() = R.layout.dialog_setup_formats

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        formatItems.clear()

        val json = requireActivity().assets.open("format_configuration.json").readString()
        val jo = JSONObject(json)

        // true when no formats could be configured and the user type has to be picked again
        val firstTime = try {
            // The last value of the general-use list selects the user type; a null cache, a
            // missing key or an unknown name throws and lands in the catch below.
            when (UserType.valueOf(Cache.userDetails!!["dorderio_general_use"]!!.last().upperCaseLocaleIndependent)) {
                UserType.PERSONAL -> Cache.userDetails!!["dorderio_specific_use"]!!.filter {
                    jo.has(it)
                }.forEach {
                    // Entries are merged by id: a repeated id keeps the first entry but raises its
                    // count to the largest seen, e.g. counts 2 then 5 leave one entry with count
                    // 5.
                    jo.getString(it).deserializeWithDefaults<List<FormatEntry>>()?.forEach { entry ->
                        val existing = formatItems.find { it.id == entry.id }
                        if (existing != null) {
                            if (entry.count > existing.count)
                                existing.count = entry.count
                        } else {
                            formatItems.add(entry)
                        }
                    }
                }
                // Client and other user types read the single list keyed by the last
                // company_status value; a null deserialize result adds nothing.
                UserType.CLIENTS -> formatItems.addAll(jo.getString(Cache.userDetails!!["company_status"]!!.last()).deserializeWithDefaults<List<FormatEntry>>() ?: emptyList())
                else -> formatItems.addAll(jo.getString(Cache.userDetails!!["company_status"]!!.last()).deserializeWithDefaults<List<FormatEntry>>() ?: emptyList())
            }

            null
        } catch (e: Throwable) {
            // On failure, the pdf flavor falls back to the "pdf" list, giving null if that works
            // and the second error if not; other flavors wrap the first error with the stored
            // details.
            if (isPdfFlavor) try {
                formatItems.addAll(jo.getString("pdf").deserializeWithDefaults<List<FormatEntry>>() ?: emptyList())
                null
            } catch (e: Throwable) {
                e
            }
            else
                IllegalStateException(prefs["prefsKeyDetails"], e)
        }.let {
            if (it != null) {
                logError(it)
                lifecycleActivity?.showContactErrorDialog(error = it)
            }

            it != null
        }

        super.onActivityCreated(savedInstanceState)

        if (firstTime)
            showDialog(DialogScreen.SETUP_USER_TYPE)
    }

    override fun onResumeSetup() {
        // The setup flag is stored only when Cache.formats already has entries; proceedWithSetup
        // runs either way.
        if (Cache.formats.isNotEmpty())
            prefs["prefsKeyHasSetUpFormats"] = true

        proceedWithSetup()
    }

    override fun fillPager() {
        if (Cache.formats.isNotEmpty()) {
            bProgress(View.GONE)
            view?.findViewById<View?>(R.id.bRefresh)?.visibility = View.GONE

            val enabledIds = Cache.formats.map { it.id }

            // Drops candidates that are neither enabled themselves nor related to any enabled id.
            formatItems.removeAll {
                !enabledIds.contains(it.id) && it.related?.intersect(enabledIds).isNullOrEmpty()
            }

            // Adds a bare FormatEntry for each enabled format not yet covered by a candidate's id
            // or related list, so every enabled format lands on some page.
            formatItems += Cache.formats
                .asSequence()
                .filter { u ->
                    formatItems.none { it.id == u.id || it.related.orEmpty().contains(u.id) }
                }.map {
                    FormatEntry(it.id)
                }

            formatPages.clear()

            val columnCounts = run {
                // Example with columnCount 2 and 7 items: extraRows is 1, averageColumnsPerRow is
                // 3, and maxRows is 3.
                val extraRows = formatItems.size % columnCount

                val averageColumnsPerRow = formatItems.size / columnCount
                // One extra page is added only when the remainder exceeds the quotient, e.g. 1
                // item gives remainder 1 and quotient 0, so there is 1 page; 0 items give no
                // pages.
                val maxRows = if (extraRows > averageColumnsPerRow) averageColumnsPerRow + 1 else averageColumnsPerRow

                // When no extra page was added, the remainder is spread one by one over the last
                // pages, so 7 items give sizes [2, 2, 3] and 3 items give [3].
                MutableList(maxRows) { columnCount }.also { l ->
                    if (maxRows == averageColumnsPerRow) {
                        var columnsToDistribute = extraRows

                        var index = l.lastIndex

                        while (columnsToDistribute > 0 && index >= 0) {
                            l[index]++

                            --columnsToDistribute
                            --index
                        }
                    }
                }
            }

            for (format in formatItems) {
                // A new page opens once the current one holds as many entries as columnCounts
                // gives for its index.
                if (formatPages.isEmpty() || formatPages.last().size >= columnCounts[formatPages.lastIndex])
                    formatPages += ArrayList<FormatEntry>()

                formatPages.last() += format
            }

            repeat(formatPages.size) {
                addPage(Screen.FORMAT_SETUP_PAGE)
            }
        } else
            refreshFromNetwork()
    }

    /**
     * When checkOnline returns true, only the refresh button is shown. Otherwise the progress
     * indicator shows, the button hides and fetchCompanyDefault runs, and pages are reloaded when
     * its callback reports true.
     */
    private fun refreshFromNetwork() {
        if (checkOnline(lifecycleActivity)) {
            view?.findViewById<View?>(R.id.bRefresh)?.visibility = View.VISIBLE
        } else {
            bProgress(View.VISIBLE)
            view!!.findViewById<View>(R.id.bRefresh).visibility = View.GONE

            lifecycleActivity.fetchCompanyDefault {
                bProgress(View.GONE)

                if (it)
                    reloadPages()
            }
        }
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        // The refresh button calls refreshFromNetwork only when checkOnline returns false.
        view!!.findViewById<View>(R.id.bRefresh).setOnClickListener {
            if (!checkOnline(lifecycleActivity))
                refreshFromNetwork()
        }

        view!!.findViewById<ImageView>(R.id.bPrevious).setOnClickListener {
            goToPreviousPage()
        }

        view!!.findViewById<ImageView>(R.id.bNext).setOnClickListener {
            goToNextPage()
        }

        view!!.findViewById<Button>(R.id.bBack).setOnClickListener {
            showDialog(
                when {
                    // Back leads to user-type setup when the general use is missing, showing an
                    // error dialog as well. It leads to project setup for personal users and to
                    // business setup for everyone else.
                    Cache.userDetails?.get("dorderio_general_use") == null -> {
                        lifecycleActivity?.showContactErrorDialog(error = IllegalStateException(prefs["prefsKeyDetails"]))
                        DialogScreen.SETUP_USER_TYPE
                    }
                    Cache.userDetails!!["dorderio_general_use"]!!.last() == UserType.PERSONAL.nameLowerCase -> DialogScreen.SETUP_PROJECTS
                    else -> DialogScreen.SETUP_BUSINESS
                }
            )
        }

        view!!.findViewById<Button>(R.id.bDone).setOnClickListener {
            if (!busy) {
                busy = true
                // Phase one: each page is expected to answer with cmdProvideEnabledFormatsCount,
                // so the counter starts at the page count.
                pendingCount = pagerPages.size
                enabledCount = 0
                bProgress(View.VISIBLE)

                Event("cmdRequestEnabledFormatsCount").post(0L)
            }
        }
    }

    override fun onPageFragmentCreated(position: Int, screen: ScreenId, f: ScreenFragment) {
        // Each page fragment receives its own slice of formatPages, matched by pager position.
        f.argumentsBundle().putTyped<List<FormatEntry>>("item", formatPages[position])
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)

        view?.findViewById<ImageView?>(R.id.bPrevious)?.visibility = if (position > 0) View.VISIBLE else View.GONE
        // The next button hides on the last page, and the previous button hides on the first.
        view?.findViewById<ImageView?>(R.id.bNext)?.visibility = if (position >= count - 1) View.GONE else View.VISIBLE
    }

    fun onEventMainThread(event: Event) {
        when (event.key) {
            "cmdProvideEnabledFormatsCount" -> {
                if (busy) {
                    synchronized(this@SetupFormats) {
                        --pendingCount

                        // Adds each page's reported number of enabled formats to the running
                        // total.
                        enabledCount += event.number

                        if (pendingCount == 0) {
                            if (enabledCount > 0) {
                                // Phase two reuses the counter for cmdCommittedFormatConfiguration
                                // replies, one per page.
                                pendingCount = pagerPages.size
                                Event("cmdCommitFormatConfiguration").post(0L)
                            } else {
                                // With nothing enabled on any page, the commit phase is skipped
                                // and the theme dialog opens directly.
                                bProgress(View.GONE)
                                busy = false
                                showDialog(DialogScreen.SETUP_APP_THEME)
                            }
                        }
                    }
                }
            }
            "cmdCommittedFormatConfiguration" -> {
                if (busy) {
                    synchronized(this@SetupFormats) {
                        --pendingCount

                        if (pendingCount == 0) {
                            // After the last commit reply, a deferred block posts the change
                            // notice, tracks Cache.formats as an id-to-name map (a repeated id
                            // keeps its last name) and opens the theme dialog.
                            postOnUiThread {
                                Event("cmdNotifyFormatsChanged").post(0L)

                                val pairs = Cache.formats
                                    .asSequence()
                                    .map { it.id to it.name.toString() }
                                    .toList()
                                    .toTypedArray()

                                Analytics.track("setup_formats", mapOf(*pairs))
                                showDialog(DialogScreen.SETUP_APP_THEME)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
