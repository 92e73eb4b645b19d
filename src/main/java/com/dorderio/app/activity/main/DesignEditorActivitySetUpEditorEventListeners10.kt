/*
 * Handles the editor's save response, given as an optional JSON object, JSON array and error text.
 * It first clears the activity's pending-save state, then splits on the shape of the response. If
 * the response has no origin or no "elements", the save failed. It then retries a silent sign-in
 * once, re-saves when the network has changed for the better, or shows a blocking dialog with
 * advice that depends on the current network status and the status recorded in lastAction. If the
 * response has elements, it re-keys shopping-cart entries to the IDs that came back, then opens
 * media-license payment or reports that autosave is blocked.
 */
package com.dorderio.app.activity.main

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import common.getLong
import resources.getString
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.reset
import com.dorderio.app.utilities.mapJsonObjectsTo
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.test.editor
import com.dorderio.core.util.alert as createAlertBuilderWithMessage
import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptions
import com.dorderio.flyers.R
import com.dorderio.app.utilities.activeNetworkCapabilities
import com.dorderio.app.utilities.getActiveNetworkInfo
import com.dorderio.app.utilities.getNetworkStatus
import com.dorderio.app.utilities.isOnWifi
import logging.Logger2 as Logger
import logging.log
import o.DialogDismissListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Used as a three-argument function callback; the activity is the only state it holds, and every
 * flag it reads or writes lives there.
 */
class DesignEditorActivitySetUpEditorEventListeners10(private val activity: DesignEditorActivity) :
    (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(data: JSONObject?, dataArray: JSONArray?, errorResponse: String?) {
        // This is read before the next lines clear isElementChanged, and it is passed to the
        // retry, cart and save calls so they still know whether elements had changed.
        val noObjectChangesToSave = !activity.isElementChanged
        activity.isEditorAwaitingSave = false
        activity.closing = false
        activity.isElementChanged = false
        activity.pendingEvent = null
        FirestarterK.reset()
        activity.storeCurrentVersion()

        // Prefers the object's "error" field, then the array's text, then errorResponse. For
        // example, data {"origin":"x"} with a null array gives errorResponse.
        val error = data?.optStringNullWithDefaults("error") ?: (dataArray?.toString() ?: errorResponse)

        val networkStatus = getNetworkStatus(activity)
        // Both flags come from markers in the status text, so a status with neither marker counts
        // as offline and not slow.
        val isOnline = networkStatus.contains("(online)")
        val isSlow = networkStatus.contains("(SLOW!)")

        log("NETWORK STATUS: ", networkStatus)

        // A response counts as a success only if it has a non-null "origin" and an "elements" key;
        // anything else, including a null object, takes this failure branch.
        if (data == null || data.optStringNullWithDefaults("origin") == null || !data.has("elements")) {
            // hasRetriedSilentSignIn limits the sign-in retry to once. The early return skips both
            // the re-save and the dialog, and the retry callback gets this listener and the change
            // flag.
            if (!activity.hasRetriedSilentSignIn && error != null && error.contains("Username could not be found")) {
                activity.silentSignInWithStoredCredentials(
                    "EDITOR page: save",
                    DesignEditorActivitySetUpEditorEventListeners10Retry(this, noObjectChangesToSave)
                )
                return
            } else if (isOnline && !isSlow && networkStatus != activity.lastAction) {
                activity.save(noObjectChangesToSave)
            } else {
                // Combines the current status with the recorded one: "always available" needs both
                // to be online, and "ever slow" needs either one to be slow.
                val networkAlwaysAvailable = isOnline && activity.lastAction.contains("(online)")
                val networkEverSlow = isSlow || activity.lastAction.contains("(SLOW!)")

                // currentPage is one-based here, and getOrNull gives null for an out-of-range page
                // rather than throwing.
                val page = activity.project?.pages?.getOrNull(activity.currentPage - 1)
                // The pref key is built from the page id. For example, a stored version of 12 with
                // historyVersion 12 sets this to true, but only while isResizeInProgress is
                // already set.
                val informDesignStoredLocally = activity.isResizeInProgress && page != null && page.id.let {
                    prefs.getLong("prefsKeyLatestVersionStoredForId_$it")
                } >= activity.historyVersion

                activity.ping(false)
                activity.hideProgress(true)

                val title = getString(
                    if (networkAlwaysAvailable && !networkEverSlow)
                        R.string.we_are_having_trouble_saving_your_project
                    else
                        R.string.you_have_lost_your_internet_connection
                )

                val desc = if (informDesignStoredLocally)
                    getString(R.string.but_your_design_was_successfully_stored_locally_on_your_device_etc)
                else
                    getString(R.string.do_not_close_the_app_etc) + '\n' + when {
                        !networkAlwaysAvailable -> ""
                        networkEverSlow -> getString(R.string.we_strongly_advice_against_using_edge_or_gprs) + ' ' +
                                getString(R.string.please_connect_to_a_wifi_network_etc)
                        !isOnWifi(activity) -> getString(R.string.please_connect_to_a_wifi_network_etc)
                        else -> {
                            // Connected through a VPN or proxy, or on a network that Android could not validate
                            val info = getActiveNetworkInfo(activity)
                            // Below API 23 this checks the legacy network type. From API 23 on, a
                            // validated network that lacks NET_CAPABILITY_NOT_VPN counts as a VPN.
                            val usingVpnOrProxy = info != null && info.isConnected && if (Build.VERSION.SDK_INT < 23) {
                                val info1 = getActiveNetworkInfo(activity)
                                info1 != null && info1.isAvailable &&
                                        (info1.type == ConnectivityManager.TYPE_PROXY || info1.type == ConnectivityManager.TYPE_VPN)
                            } else {
                                val capabilities = activeNetworkCapabilities(activity)
                                capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                                        !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                            }
                            if (usingVpnOrProxy)
                                getString(R.string.please_try_turning_off_any_vpns_or_proxies)
                            else
                                getString(R.string.please_confirm_your_wifi_is_working_etc)
                        }
                    } + '\n' + getString(R.string.finally_return_here_and_tap_save_to_prevent_losing_all_your_work)

                activity.createAlertBuilderWithMessage(desc, title) {
                    // Save is always offered, and Exit is offered only when the design is known to
                    // be stored locally.
                    positiveButton(R.string.save) { activity.onSaveClick() }
                    if (informDesignStoredLocally)
                        negativeButton(R.string.exit) { activity.onExitClick() }
                    if (networkAlwaysAvailable && !networkEverSlow) {
                        // On the first failure on a good network, with a history version present,
                        // Help is withheld and isResizeInProgress is set; later failures, which
                        // find the flag already set, show Help.
                        if (!activity.isResizeInProgress && activity.historyVersion > -1) {
                            activity.isResizeInProgress = true
                            Logger.d("User blocked from contacting us with saving_issue until saving fails again")
                        } else
                            neutralButton(R.string.help) { activity.onHelpClick(error, networkStatus) }
                    } else {
                        // On a poor or changed network, Help is never offered and the failure is
                        // reported instead; the first such failure sets the same flag.
                        Logger.reportException(
                            Exception(
                                "User blocked from contacting us with saving_issue, network status " + networkStatus +
                                        (if (networkStatus != activity.lastAction) " changed from ${activity.lastAction}" else "")
                            )
                        )
                        if (!activity.isResizeInProgress && activity.historyVersion > -1) {
                            activity.isResizeInProgress = true
                            Logger.d("User blocked from contacting us with saving_issue until saving fails with non-network related error")
                        }
                    }
                }.showDialogWithContentDescriptions(
                    editor.button.save.key,
                    editor.button.exit.key,
                    editor.button.help.key
                )?.apply {
                    // Kept on the activity so the save-sent listener can dismiss it. It cannot be
                    // cancelled, so the user must pick a button.
                    activity.dialog = this
                    setCanceledOnTouchOutside(false)
                    setCancelable(false)
                    setOnDismissListener(DialogDismissListener(this@DesignEditorActivitySetUpEditorEventListeners10))
                }

                // In the background the same title and text go out through the save service
                // instead.
                if (!activity.resumed)
                    activity.notifyEditorSaveService(title, desc, informDesignStoredLocally = informDesignStoredLocally)
            }
        } else {
            val cartItems = activity.elementsById

            // A successful response with an empty cart is reported, and the cart is cleared before
            // the save continues through the callback.
            if (cartItems.isEmpty()) {
                Logger.reportException(Exception("INVALID SAVING ERROR $data"))

                activity.clearShoppingCart(
                    DesignEditorActivitySetUpEditorEventListeners10Cart(this, noObjectChangesToSave)
                )
            } else {
                val elements = data.getJSONArray("elements")

                // A set, so repeated id/externalId pairs are handled once.
                val pendingLicenses = mutableSetOf<Pair<String, String>>()

                elements.mapJsonObjectsTo(pendingLicenses) {
                    // Objects missing either field return null rather than a pair.
                    val licenseId = it.optStringNullWithDefaults("id")
                    val externalId = it.optStringNullWithDefaults("externalId")

                    if (licenseId != null && externalId != null)
                        licenseId to externalId
                    else
                        null
                }

                // Re-key the single element licensed under the external ID to the ID returned for it
                for ((licenseId, externalId) in pendingLicenses) {
                    val key = externalId

                    // For example, take the cart {"ext-1": item with licenseId "ext-1"} and the
                    // pair ("L9","ext-1"). cart["L9"] is null, so the single entry with licenseId
                    // "ext-1" moves to key "L9". Zero or several matches leave the cart unchanged.
                    if (cartItems[licenseId]?.licenseId != licenseId) {
                        val foundItem = cartItems.entries
                            .filter { it.value.licenseId == key }
                            .singleOrNull()

                        if (foundItem != null) {
                            val (k, v) = foundItem

                            if (k != licenseId) {
                                cartItems.remove(k)
                                cartItems[licenseId] = v
                            }
                        }
                    }
                }

                // Maps actionOnSave to ExportFlow by enum name. A name that ExportFlow lacks
                // throws, is logged and gives null.
                val eventArgs = activity.actionOnSave?.run {
                    try {
                        ExportFlow.valueOf(name)
                    } catch (e: Throwable) {
                        Logger.logThrowable(e)
                        null
                    }
                }

                activity.hideProgress(true)

                // Backgrounded: notify the user. Nothing changed: only log, since the cart blocks
                // autosave. Otherwise: ask for license payment.
                if (!activity.resumed) {
                    activity.notifyEditorSaveService(
                        getString(R.string.shopping_cart),
                        getString(R.string.unable_to_autosave_your_project_with_items_in_your_shopping_cart)
                    )
                } else if (noObjectChangesToSave) {
                    Logger.i("Editor autosave blocked by shopping cart widget")
                } else {
                    activity.showMediaLicensePayment(eventArgs)
                }
            }
        }
    }
}
