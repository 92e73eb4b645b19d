package com.dorderio.app.utilities

import org.jetbrains.anko.AnkoAsyncContext as AsyncContext

/**
 * Pings [url] until it answers ([runPingingCycleFor]) with the usual interval and timeout
 * ([pingForLinkThatIsGenerating]): true once it answers, false when it never did or the context is
 * gone, null when [keepPinging] (given the context and the URL) cancelled the pinging.
 */
fun <T> AsyncContext<T>.runPingingCycleFor(url: String, keepPinging: ((T, String) -> Boolean)?): Boolean? =
    pingForLinkThatIsGenerating(url, keepPinging = keepPinging)
