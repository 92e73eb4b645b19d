package com.dorderio.app.model

import com.dorderio.core.base.recycler.Recycler

/** The pagination state of this list ([paginationData]), for callers that ask for it with a call */
fun Recycler<*>.paginationData(): PaginationData = paginationData
