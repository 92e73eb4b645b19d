/*
 * Four fixed kinds of service a business can offer.
 */
package com.dorderio.app.model;

public enum BusinessService {
    DESIGN,
    MARKETING,
    BRANDING,
    OTHER_SERVICE
}
