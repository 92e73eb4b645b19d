package com.dorderio.app.activity.main

/**
 * Puts the state picked in the selector of [outer] into its field: the state's code in the tag and
 * "Name (CODE)" as the text; see [StateSelectionListener].
 */
class OrderPrintAddressStateChoiceListener(
    private val outer: OrderPrintAddressSetStateTouchListener,
    private val states: List<Map.Entry<String, String>>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        StateSelectionListener(StateSetup(outer.activity, outer.text), states)(index)
    }
}
