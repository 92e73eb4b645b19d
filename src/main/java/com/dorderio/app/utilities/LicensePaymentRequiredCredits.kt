/*
 * Reads requiredCredits from a Licenseable when called as a function.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Licenseable

val licenseRequiredCredits = Licenseable::requiredCredits
