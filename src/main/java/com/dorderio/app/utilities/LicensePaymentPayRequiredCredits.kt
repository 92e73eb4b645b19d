/*
 * A property reference to requiredCredits, usable as a function from Licenseable to its credits.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Licenseable

val payRequiredCredits = Licenseable::requiredCredits
