package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A step that earns credits and is still open to the user, as the available actions list gives it
 * (kept in the preferences as "prefsKeyAvailableActions"): `{"action": "VALIDATE", "credits": 5,
 * "started": false, "completed": false}`.
 */
data class AvailableAction(
    @SerializedName("action") val action: String,
    @SerializedName("credits") val credits: Int = 0,
    @SerializedName("started") var started: Boolean = false,
    @SerializedName("completed") var completed: Boolean = false
) {
    companion object {
        /** The steps of the signed-in user, as last loaded. */
        @JvmStatic
        val actions: MutableSet<AvailableAction> = mutableSetOf()

        fun forIncentive(incentive: Incentive) = synchronized(actions) { actions.firstOrNull { it.action == incentive.name } }

        fun isOpen(incentive: Incentive) = forIncentive(incentive)?.completed == false

        fun isStarted(incentive: Incentive) = forIncentive(incentive)?.started == true

        /** Records that the user has started or done the step; the screens that show credits update. */
        fun fire(incentive: Incentive) {
            forIncentive(incentive)?.started = true
            Event("cmdIncentiveFired", incentive.name).post(0L)
        }

        /** Records that the step is done and its credits earned. */
        fun complete(incentive: Incentive) {
            forIncentive(incentive)?.let {
                it.started = true
                it.completed = true
            }
            Event("cmdNotifyCreditChanged", incentive.name).post(0L)
        }
    }
}
