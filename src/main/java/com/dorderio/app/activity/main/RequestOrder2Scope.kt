package com.dorderio.app.activity.main

import org.json.JSONObject

/**
 * What the steps after a print order request work with: the screen that asked ([activity]) and
 * the parameters it sent ([joParams]), which go into a support ticket when the answer can't be
 * read.
 */
class RequestOrder2Scope(val activity: OrderPrintActivity, val joParams: JSONObject)
