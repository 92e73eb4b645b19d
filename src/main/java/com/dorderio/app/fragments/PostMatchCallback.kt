/*
 * A predicate that is true for any design equal to the given post.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Design

class PostMatchCallback(private val post: Design) : (Design) -> Boolean {
    override fun invoke(candidate: Design): Boolean =
        candidate == post
}
