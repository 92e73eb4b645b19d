/*
 * Pairs each render size with a quality number, from 60 for TINY to 95 for LARGE.
 */
package com.dorderio.app.utilities;

public enum RenderSize {
    TINY(60) {},
    SMALL(75) {},
    MEDIUM(80) {},
    LARGE(95) {};

    private final int quality;

    RenderSize(int quality) {
        this.quality = quality;
    }
}
