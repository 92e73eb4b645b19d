@file:JvmName("EventBusRegistrationKt")

package com.dorderio.app.utilities

import de.greenrobot.event.EventBus

/*
 * Registration with the app's event bus (the default EventBus), which delivers the posted events
 * to the subscriber's onEvent… methods until it is unregistered. Registering twice or
 * unregistering an object that is not registered does nothing, so that the calls can follow the
 * lifecycle callbacks (attach/detach, create/destroy) without bookkeeping.
 */

/** Registers this object with the event bus, unless it is registered already or has no onEvent… method to hear events with. */
fun Any.registerToEventBus() {
    val bus = EventBus.getDefault()

    if (!bus.isRegistered(this) && javaClass.methods.any { it.name.startsWith("onEvent") })
        bus.register(this)
}

/** Registers [subscriber] with the event bus, unless it is registered already. */
@JvmName("registerSubscriberToEventBus")
fun registerToEventBus(subscriber: Any) = subscriber.registerToEventBus()

/** Unregisters this object from the event bus, when it is registered. */
fun Any.unregisterFromEventBus() {
    val bus = EventBus.getDefault()

    if (bus.isRegistered(this))
        bus.unregister(this)
}

/** Unregisters [subscriber] from the event bus, when it is registered. */
@JvmName("unregisterSubscriberFromEventBus")
fun unregisterFromEventBus(subscriber: Any) = subscriber.unregisterFromEventBus()
