/*
 * Maps each micro app code to its format ids and a flag for printable formats; isLimited is the
 * negation of that flag. Constants built with the three-argument constructor pass bit 2, so their
 * flag is false whatever the second argument says. Some format ids appear under more than one
 * constant, as presentation does in both PHBK and PRES, so a lookup from format id may match
 * several apps.
 */
package com.dorderio.app.utilities;

public enum MicroApp {
    ADVT(new String[]{"ad", "adverts"}, false, 2),
    BIZC(new String[]{"business_card", "business_cards"}, true),
    CERT(new String[]{"certificate", "certificates"}, true),
    CMFF(new String[]{"facebook"}, false, 2),
    COLL(new String[]{"grids", "collage"}, true),
    FLYR(new String[]{"flyer", "poster", "flyers", "posters"}, true),
    GRTC(new String[]{"greeting_card", "a7", "a8"}, true),
    INVT(new String[]{"invitation", "invitations"}, true),
    LOGO(new String[]{"logo_logo", "logo"}, false, 2),
    MENU(new String[]{"price_lists", "pricelist", "menus"}, true),
    PHBK(new String[]{"photobook", "photobooks", "presentation", "presentations"}, true),
    PRES(new String[]{"presentation", "presentations"}, true),
    PSTC(new String[]{"postcard", "postcard_4"}, true),
    RSME(new String[]{"resume", "resumes"}, true),
    SOMP(new String[]{"socialpost", "social_posts"}, false, 2),
    WATT(new String[]{"wattpad-master"}, false, 2);

    private final String[] formatIds;
    private final boolean hasPrintableFormats;

    MicroApp(String[] formatIds, boolean hasPrintableFormats) {
        this.formatIds = formatIds;
        this.hasPrintableFormats = hasPrintableFormats;
    }

    public final String[] getFormatIds() {
        return formatIds;
    }

    public final boolean getHasPrintableFormats() {
        return hasPrintableFormats;
    }

    /** True for a micro app whose formats are all digital, so that it offers no printing. */
    /** Same as {@link #getHasPrintableFormats()}, under the name the format lists call it by. */
    public final boolean hasPrintableFormats() {
        return hasPrintableFormats;
    }

    /**
     * True for exactly ADVT, CMFF, LOGO, SOMP and WATT, the constants built with bit 2.
     */
    public final boolean isLimited() {
        return !hasPrintableFormats;
    }

    // Bit 2 of defaults makes hasPrintableFormats false
    MicroApp(String[] formatIds, boolean hasPrintableFormats, int defaults) {
        // Bit 2 forces false; without it, the given flag is kept.
        boolean printable = (defaults & 2) != 0 ? false : hasPrintableFormats;
        this.formatIds = formatIds;
        this.hasPrintableFormats = printable;
    }
}
