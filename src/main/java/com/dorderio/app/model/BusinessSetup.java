/*
 * Two fixed ways a business can be set up.
 */
package com.dorderio.app.model;

public enum BusinessSetup {
    AGENCY,
    FREELANCER
}
