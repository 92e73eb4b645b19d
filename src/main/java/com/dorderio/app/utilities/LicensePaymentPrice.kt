/*
 * A property reference, usable as a function that returns a Licenseable's price.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Licenseable

val licensePrice = Licenseable::price
