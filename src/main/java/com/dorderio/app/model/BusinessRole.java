/*
 * Five fixed roles a person can hold in a business.
 */
package com.dorderio.app.model;

public enum BusinessRole {
    MARKETING,
    DESIGN,
    FOUNDER_CEO,
    PROJECT_MANAGER,
    ACCOUNT_MANAGER
}
