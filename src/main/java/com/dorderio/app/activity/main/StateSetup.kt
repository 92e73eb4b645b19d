package com.dorderio.app.activity.main

import android.widget.EditText

/**
 * The state field [text] of the address form of [outer], while its states are being offered: its
 * tag holds the chosen state code and its text "Name (CODE)".
 */
class StateSetup(val outer: OrderPrintAddressActivity, val text: EditText)
