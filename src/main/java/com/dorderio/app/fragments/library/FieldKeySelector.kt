/*
 * Singleton function that maps a brand kit field to its nullable key.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitField

object FieldKeySelector : (BrandKitField) -> String? {
    override fun invoke(param: BrandKitField): String? = param.key
}
