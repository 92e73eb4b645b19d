package com.dorderio.app.model

import com.dorderio.core.base.recycler.Recycler

// Pagination state, by list or by data key (see PaginationData).

fun getPaginationData(recycler: Recycler<*>): PaginationData = recycler.paginationData

@JvmName("getPaginationDataOf")
fun Recycler<*>.getPaginationData(): PaginationData = paginationData

fun getPaginationDataFor(dataKey: String): PaginationData = dataKey.paginationData

val String.paginationDataFor: PaginationData @JvmName("paginationDataForValue") get() = paginationData

/** Marks whether more of the list's items follow, as the pagination kept under [dataKey] says ([Recycler.setLoadedAll]) */
fun Recycler<*>.setHasMore(dataKey: String) = setLoadedAll(!dataKey.paginationData.hasMore)
