/*
 * Three fixed stages of a business, ordered NOT_LAUNCHED, NEW, ESTABLISHED.
 */
package com.dorderio.app.model;

public enum BusinessAge {
    NOT_LAUNCHED,
    NEW,
    ESTABLISHED
}
