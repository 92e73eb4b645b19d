@file:JvmName("DispatchersKt")

package com.dorderio.core.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

/** The dispatcher for blocking work: disk, network. */
val ioDispatcher: CoroutineDispatcher
    get() = Dispatchers.IO

/** The dispatcher for blocking work; see [ioDispatcher]. */
fun ioDispatcher(): CoroutineDispatcher = ioDispatcher

/** The dispatcher for CPU-bound work (parsing, sorting). */
val defaultDispatcher: CoroutineDispatcher
    get() = Dispatchers.Default

/** The dispatcher of the main (UI) thread. */
val mainDispatcher: MainCoroutineDispatcher
    get() = Dispatchers.Main

/** The dispatcher of the main (UI) thread; see [mainDispatcher]. */
fun mainDispatcher(): MainCoroutineDispatcher = mainDispatcher

/** The main-thread dispatcher that runs at once when already on the main thread. */
val uiNowContext: MainCoroutineDispatcher
    get() = Dispatchers.Main.immediate
