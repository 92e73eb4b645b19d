package com.dorderio.app.utilities

import org.json.JSONObject

/** A new, empty JSON object, to build a request's body or data on. */
fun jo(): JSONObject = JSONObject()
