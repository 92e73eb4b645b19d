package com.dorderio.app.model

/** The address of the page's image at the size of [path] (such as "/877/"); see [ProjectPage.getImageUrl] */
fun ProjectPage.imageUrl(path: String): String = getImageUrl(path)
