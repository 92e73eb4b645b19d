/*
 * Function object that returns a Media's mediaId, usable wherever a (Media) -> String is expected.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media

object ShoppingCartMediaId : (Media) -> String {
    override fun invoke(it: Media) = it.mediaId
}
