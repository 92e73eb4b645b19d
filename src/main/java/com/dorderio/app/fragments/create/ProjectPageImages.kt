package com.dorderio.app.fragments.create

import com.dorderio.app.model.ProjectPage

/** The page image in the rendering of [path], such as "/877/" ([ProjectPage.getAttribute]) */
fun ProjectPage.imageUrl(path: String): String = getAttribute(path)
