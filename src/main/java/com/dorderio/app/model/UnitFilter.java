/*
 * Offers the unit choices for paper sizes as items in a file-source list. Each constant has a
 * units array and a paper-size label. getTitle combines that label with the units into one
 * localized string. AUTO has no fixed units; it picks the US or international set from the current
 * country each time it is asked.
 */
package com.dorderio.app.model;

import android.graphics.drawable.Drawable;

import androidx.annotation.StringRes;

import resources.ResourcesKt;

import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.fragment.FileSourceItem;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.flyers.R;

import java.util.Iterator;
import java.util.Locale;

import kotlin.sequences.SequencesKt;

import kotlin.collections.ArraysKt;

public enum UnitFilter implements FileSourceItem {
    /**
     * AUTO is built with an empty units array. Its getUnits override decides on every call, so
     * getTitle also follows the current country.
     */
    AUTO(R.string.automatic) {
        @Override
        public String[] getUnits() {
            // A stored country code takes precedence; the locale's country is used only when no
            // code is stored.
            String country = UsageKt.getCountryCode();
            if (country == null) {
                country = UsageKt.getLocale().getCountry();
            }
            // Example: "CA" matches Locale.CANADA's country and yields {"in"}, while "DE" falls
            // through to {"cm", "mm"}.
            if (country.equals(Locale.US.getCountry()) || country.equals(Locale.CANADA.getCountry())) {
                return UnitFilter.US_SIZES.getUnits();
            } else {
                return UnitFilter.INTERNATIONAL_SIZES.getUnits();
            }
        }
    },
    /**
     * The text id 0 is never looked up, because this constant overrides getPaperSizeText.
     */
    US_SIZES(0, "in") {
        @Override
        public String getPaperSizeText() {
            String usCountry = Locale.US.getCountry();
            // Builds a localized display name for each of the two country codes, then joins both
            // names with syntax_s1_and_s2.
            String usName = usCountry.equals("AP")
                    ? "Asia/Pacific Region"
                    : new Locale("", HelpersKt.upperCaseLocaleIndependent(usCountry)).getDisplayCountry();
            String canadaCountry = Locale.CANADA.getCountry();
            String canadaName = canadaCountry.equals("AP")
                    ? "Asia/Pacific Region"
                    : new Locale("", HelpersKt.upperCaseLocaleIndependent(canadaCountry)).getDisplayCountry();
            return ResourcesKt.format(R.string.syntax_s1_and_s2, usName, canadaName);
        }
    },
    INTERNATIONAL_SIZES(R.string.international, "cm", "mm"),
    ALL_SIZES(R.string.all_sizes, "in", "cm", "mm");

    private final int paperSizeTextId;

    public String getPaperSizeText() {
        return ResourcesKt.getString(paperSizeTextId);
    }

    private final String[] units;

    public String[] getUnits() {
        return units;
    }

    UnitFilter(@StringRes int paperSizeTextId, String... units) {
        this.paperSizeTextId = paperSizeTextId;
        this.units = units;
        // The content description is computed once, when the constant is built, from the constant
        // itself.
        contentDescription = HelpersKt.nameLowerCase(this);
    }

    private Integer iconId;

    @Override
    public Integer getIconId() {
        return iconId;
    }

    private Integer titleId;

    @Override
    public Integer getTitleId() {
        return titleId;
    }

    private final String contentDescription;

    @Override
    public String getContentDescription() {
        return contentDescription;
    }

    private Drawable icon;

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public String getTitle() {
        String unitsText;
        // Example: INTERNATIONAL_SIZES has two units, so it takes case 2 and joins "cm" and "mm"
        // with syntax_s1_and_s2. ALL_SIZES has three, so "in" is followed by "cm" and then "mm",
        // each formatted through syntax_enumeration.
        switch (getUnits().length) {
            case 0:
                unitsText = null;
                break;
            case 1:
                unitsText = ArraysKt.single(getUnits());
                break;
            case 2:
                unitsText = ResourcesKt.format(R.string.syntax_s1_and_s2, ArraysKt.first(getUnits()), ArraysKt.last(getUnits()));
                break;
            default:
                StringBuilder builder = new StringBuilder(ArraysKt.first(getUnits()));
                Iterator iterator = SequencesKt.drop(ArraysKt.asSequence(getUnits()), 1).iterator();
                while (iterator.hasNext()) {
                    builder.append(ResourcesKt.format(R.string.syntax_enumeration, (String) iterator.next()));
                }
                unitsText = builder.toString();
                break;
        }
        // Without any units only the paper-size label is shown. Otherwise the label and the units
        // text are combined with s1_s2_in_brackets.
        return unitsText != null ? ResourcesKt.format(R.string.s1_s2_in_brackets, getPaperSizeText(), unitsText) : getPaperSizeText();
    }
}
