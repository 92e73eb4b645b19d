package com.dorderio.app.fragments

import com.dorderio.app.activity.main.Projects
import okhttp3.FormBody

/**
 * The form that asks a community feed ("explore/loadmore/modified/", "following/loadmore/") for its
 * next page (see [Projects.paginationFormBuilder]).
 */
fun Projects.buildPaginationBody(refresh: Boolean): FormBody.Builder = paginationFormBuilder(refresh)
