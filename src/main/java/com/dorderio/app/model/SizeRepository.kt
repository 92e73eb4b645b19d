package com.dorderio.app.model

import com.dorderio.app.utilities.fetchStandardSizes
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The standard sizes the custom size form offers: the groups of standard paper and screen sizes,
 * the size limits of each unit and the print sizes, as the standard sizes configuration gives them
 * ([fetchStandardSizes], which keeps them in [Cache]).
 */
class SizeRepository {

    /** The outcome of [fetchSizes]. */
    class Result(val success: Boolean) {
        /** True when the sizes were loaded; see [success]. */
        val isSuccessful: Boolean get() = success
    }

    /** The groups of standard sizes; empty until loaded. */
    val categories: List<FormatCategory> get() = Cache.templateSets

    /** The standard sizes of every group; empty until loaded. */
    val sizes: List<StandardFormat> get() = Cache.templateSets.flatMap { it.formats }

    /** The limits a custom size must keep to, one per unit; empty until loaded. */
    val presets: List<SizeLimit> get() = Cache.customFonts

    /** Loads the standard sizes; the result tells whether they were loaded. */
    suspend fun fetchSizes(): Result = suspendCancellableCoroutine { continuation ->
        fetchStandardSizes { applied ->
            if (continuation.isActive)
                continuation.resume(Result(applied))
        }
    }

    /** Loads the standard sizes again; see [fetchSizes]. */
    suspend fun refresh() {
        fetchSizes()
    }
}
