package com.dorderio.app

import com.dorderio.core.activity.ToolbarActivity

/** Shows ([android.view.View.VISIBLE]) or hides the progress of the sign-in screen while it loads */
fun ToolbarActivity.setLoadingVisibility(visibility: Int) = setMainProgressVisibility(visibility)
