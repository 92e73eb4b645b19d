package com.dorderio.app

import com.dorderio.app.model.Event

/** Tells every screen listening for events that [command] happened ("cmdNotifyCreditChanged" …). */
fun sendCommand(command: String) = Event(command).post(0L)

/** Tells every screen listening for events that this command happened; see [sendCommand]. */
fun String.postEvent() = sendCommand(this)
