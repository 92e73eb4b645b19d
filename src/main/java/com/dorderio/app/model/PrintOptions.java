/*
 * Holds the print options a printer offers, as Gson reads them from the JSON keys named in the
 * annotations: countries, sizes, paper, coating and side types, quantities and shipping methods.
 * The fields start null and only Gson sets them, so each getter can return null when its key was
 * missing. Country codes are handed out lower-cased for supportsCountry or upper-cased for
 * comparison with Country codes. The nested Type enum turns raw option values into labels by
 * building string resource names from the enum name and the value.
 */
package com.dorderio.app.model;

import resources.ResourcesKt;

import com.dorderio.core.util.HelpersKt;
import com.dorderio.flyers.R;
import com.google.gson.annotations.SerializedName;

import logging.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class PrintOptions {
    /**
     * Declared final and null, so only Gson's reflection fills these lists; code reading them must
     * handle null.
     */
    @SerializedName("countries")
    private final List<String> countryCodes = null;
    @SerializedName("sizes")
    private final List<String> paperSizes = null;
    @SerializedName("paper_types")
    private final List<String> paperTypes = null;
    @SerializedName("coating_types")
    private final List<String> coatingTypes = null;
    @SerializedName("side_types")
    private final List<String> sideTypes = null;
    @SerializedName("quantity_types")
    private final List<Integer> quantityTypes = null;
    @SerializedName("shipments")
    private final List<ShippingMethod> shippingMethods = null;


    public final List<String> getCoatingTypes() {
        return coatingTypes;
    }
    public final List<Integer> getQuantityTypes() {
        return quantityTypes;
    }

    /**
     * Builds a new list on each call, or returns null when no countries were given.
     */
    public final List<String> getCountryCodesLowerCase() {
        final List<String> codes = countryCodes;

        List<String> list;
        if (codes != null) {
            list = new ArrayList<>(codes.size());
            for (String code : codes) {
                list.add(HelpersKt.toLowerCase(code));
            }
        } else {
            list = null;
        }
        return list;
    }

    /**
     * The countries the printer ships to, as upper-case ISO codes (the codes of {@link Country});
     * a new list on each call, in the original order. Null when no countries were given.
     */
    public final List<String> getSupportedCountryCodes() {
        if (countryCodes == null)
            return null;
        List<String> list = new ArrayList<>(countryCodes.size());
        for (String code : countryCodes)
            list.add(code.toUpperCase(Locale.ROOT));
        return list;
    }

    public final List<String> getPaperSizes() {
        return paperSizes;
    }

    public final List<String> getPaperTypes() {
        return paperTypes;
    }

    public final List<ShippingMethod> getShippingMethods() {
        return shippingMethods;
    }

    public final List<String> getSideTypes() {
        return sideTypes;
    }

    public final boolean supportsCountry(String cc) {
        List<String> countryCodes = getCountryCodesLowerCase();
        // The lower-cased list is rebuilt on every call and cc is matched exactly, so cc must
        // already be in the form HelpersKt.toLowerCase produces.
        return countryCodes != null && countryCodes.contains(cc);
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof PrintOptions) {
                PrintOptions printOptions = (PrintOptions) obj;
                return Objects.equals(countryCodes, printOptions.countryCodes) && Objects.equals(paperSizes, printOptions.paperSizes) && Objects.equals(paperTypes, printOptions.paperTypes) && Objects.equals(coatingTypes, printOptions.coatingTypes) && Objects.equals(sideTypes, printOptions.sideTypes) && Objects.equals(quantityTypes, printOptions.quantityTypes) && Objects.equals(shippingMethods, printOptions.shippingMethods);
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        List<String> countryCodes = this.countryCodes;
        // Folds each field in as (hash + field) * 31, over the same seven fields as equals; a null
        // list counts as 0.
        int hashCode = (countryCodes != null ? countryCodes.hashCode() : 0) * 31;
        List<String> paperSizes = this.paperSizes;
        int hashCode2 = (hashCode + (paperSizes != null ? paperSizes.hashCode() : 0)) * 31;
        List<String> paperTypes = this.paperTypes;
        int hashCode3 = (hashCode2 + (paperTypes != null ? paperTypes.hashCode() : 0)) * 31;
        List<String> coatingTypes = this.coatingTypes;
        int hashCode4 = (hashCode3 + (coatingTypes != null ? coatingTypes.hashCode() : 0)) * 31;
        List<String> sideTypes = this.sideTypes;
        int hashCode5 = (hashCode4 + (sideTypes != null ? sideTypes.hashCode() : 0)) * 31;
        List<Integer> quantityTypes = this.quantityTypes;
        int hashCode6 = (hashCode5 + (quantityTypes != null ? quantityTypes.hashCode() : 0)) * 31;
        List<ShippingMethod> shippingMethods = this.shippingMethods;
        return hashCode6 + (shippingMethods != null ? shippingMethods.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Labels are as written: raw country codes print under countryCodesLowerCase and
        // quantityTypes under copies.
        StringBuilder sb = new StringBuilder("PrintOptions(countryCodesLowerCase=");
        sb.append(countryCodes);
        sb.append(", paperSizes=");
        sb.append(paperSizes);
        sb.append(", paperTypes=");
        sb.append(paperTypes);
        sb.append(", coatingTypes=");
        sb.append(coatingTypes);
        sb.append(", sideTypes=");
        sb.append(sideTypes);
        sb.append(", copies=");
        sb.append(quantityTypes);
        sb.append(", shippingMethods=");
        sb.append(shippingMethods);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Each option kind carries the title resource shown for it; localize maps a raw value to its
     * label.
     */
    public enum Type {
        PAPER_SIZE(R.string.paper_size),
        /**
         * Appends the paper weight in brackets, in lb for the U.S., Canada or a value starting with "-lb".
         */
        PAPER_TYPE(R.string.paper_type) {
            @Override
            public String localize(String original, String isoCountryCode) {
                // String.replace removes every "-lb", so "coated-lb" is looked up as "coated".
                String localized = super.localize(original != null ? original.replace("-lb", "") : null, isoCountryCode);

                try {
                    // Weights are shown in pounds when the raw value starts with "-lb" or the
                    // country is "US" or "CA". For a non-null value the base lookup never returns
                    // null, so the null checks only screen out a null original.
                    if (original != null && localized != null && (original.startsWith("-lb") || Objects.equals(isoCountryCode, Locale.US.getCountry()) || Objects.equals(isoCountryCode, Locale.CANADA.getCountry()))) {
                        // For example, "coated-100" with "US" reads the resource named by the
                        // enum's lower-case name plus "coated_100_weight_lb". The label and that
                        // weight then fill the s1_s2_in_brackets format.
                        String id = HelpersKt.nameLowerCase(this) + original.replace("-lb", "").replace('-', '_') + "_weight_lb";
                        return ResourcesKt.formatString(R.string.s1_s2_in_brackets, localized, ResourcesKt.getString(ResourcesKt.getIdentifier(id, "string", null, 2)));
                    } else {
                        if (original != null && localized != null) {
                            // Outside the pound case, the weight resource name ends in "_weight"
                            // instead.
                            String id = HelpersKt.nameLowerCase(this) + original.replace("-lb", "").replace('-', '_') + "_weight";
                            localized = ResourcesKt.formatString(R.string.s1_s2_in_brackets, localized, ResourcesKt.getString(ResourcesKt.getIdentifier(id, "string", null, 2)));
                        }
                    }
                } catch (Throwable t) {
                    // If a weight resource is missing, the label from the base lookup is returned
                    // without a weight.
                    Logger2.logException(new Exception("Unable to localize " + original, t));
                }

                return localized;
            }
        },
        COATING_TYPE(R.string.paper_finish),
        SIDE_TYPE(R.string.printing_sides);

        private final int titleId;

        Type(int titleId) {
            this.titleId = titleId;
        }

        public final int getTitleId() {
            return titleId;
        }

        /** The hint of the field the option is picked in: its title. */
        public final int getHintRes() {
            return titleId;
        }

        /**
         * Builds the resource name from the enum's lower-case name and the value with '-' turned
         * into '_', then reads that string; a null value gives null.
         */
        public String localize(String original, String isoCountryCode) {
            String localized = null;

            if (original != null) {
                try {
                    String id = HelpersKt.nameLowerCase(this) + original.replace('-', '_');
                    // original is reassigned only once getString succeeds, and that is what keeps
                    // the raw value when the lookup throws.
                    original = ResourcesKt.getString(ResourcesKt.getIdentifier(id, "string", null, 2));
                } catch (Throwable t) {
                    Logger2.logException(new Exception("Unable to localize " + original, t));
                }
                // Falls back to the original value when no localization is found
                localized = original;
            }

            return localized;
        }
    }
}
