/*
 * Describes one shipping option of a printer, read by Gson from the snake_case keys in the
 * annotations: the delivery promise id, name, price, delivery day range and service type. All
 * fields are final and may be null, and the masked constructor lets callers leave any subset
 * unset. equals, hashCode and toString cover all six fields, and PrintOptions compares its
 * shipping lists through them.
 */
package com.dorderio.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class ShippingMethod {
    @SerializedName("promise_uid")
    private final String promiseUid;
    @SerializedName("name")
    private final String name;
    @SerializedName("price")
    private final Double price;
    @SerializedName("min_delivery_days")
    private final Integer minDeliveryDays;
    @SerializedName("max_delivery_days")
    private final Integer maxDeliveryDays;
    /**
     * Gson maps the JSON text to NORMAL or EXPRESS by constant name.
     */
    @SerializedName("service_type")
    private final ServiceType serviceType;

    /** Gson's constructor: every field stays null until read from the JSON. */
    public ShippingMethod() {
        this(null, null, null, null, null, null, 63);
    }

    /**
     * The form callers use for the default-valued constructor: bit n of {@code mask} set means the
     * n-th value is not given and stays null (63 gives an empty method).
     */
    public ShippingMethod(String promiseUid, String name, Double price, Integer minDeliveryDays,
                          Integer maxDeliveryDays, ServiceType serviceType, int mask) {
        // Example: mask 6 has the bits for 2 and 4 set, so name and price stay null while the
        // other four take the given values; mask 0 keeps all six.
        this.promiseUid = (mask & 1) == 0 ? promiseUid : null;
        this.name = (mask & 2) == 0 ? name : null;
        this.price = (mask & 4) == 0 ? price : null;
        this.minDeliveryDays = (mask & 8) == 0 ? minDeliveryDays : null;
        this.maxDeliveryDays = (mask & 16) == 0 ? maxDeliveryDays : null;
        this.serviceType = (mask & 32) == 0 ? serviceType : null;
    }

    public enum ServiceType {
        NORMAL,
        EXPRESS;

        ServiceType() {
        }
    }

    public final Integer getMaxDeliveryDays() {
        return maxDeliveryDays;
    }
    public final Integer getMinDeliveryDays() {
        return minDeliveryDays;
    }
    public final String getName() {
        return name;
    }
    public final Double getPrice() {
        return price;
    }
    public final ServiceType getServiceType() {
        return serviceType;
    }
    public final String getPromiseUid() {
        return promiseUid;
    }

    /** The same as {@link #getPromiseUid()}: the id of the delivery promise the order is placed with. */
    public final String getUid() {
        return promiseUid;
    }


    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ShippingMethod) {
                ShippingMethod shippingMethod = (ShippingMethod) obj;
                // Price is compared with Double.equals, so 0.0 and -0.0 differ and NaN equals NaN.
                return Objects.equals(promiseUid, shippingMethod.promiseUid) && Objects.equals(name, shippingMethod.name) && Objects.equals(price, shippingMethod.price) && Objects.equals(minDeliveryDays, shippingMethod.minDeliveryDays) && Objects.equals(maxDeliveryDays, shippingMethod.maxDeliveryDays) && Objects.equals(serviceType, shippingMethod.serviceType);
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String promiseUid = this.promiseUid;
        // Folds the same six fields as equals with the factor 31. Null fields count as 0, so a
        // method with every field null hashes to 0.
        int hashCode = (promiseUid != null ? promiseUid.hashCode() : 0) * 31;
        String name = this.name;
        int hashCode2 = (hashCode + (name != null ? name.hashCode() : 0)) * 31;
        Double price = this.price;
        int hashCode3 = (hashCode2 + (price != null ? price.hashCode() : 0)) * 31;
        Integer minDeliveryDays = this.minDeliveryDays;
        int hashCode4 = (hashCode3 + (minDeliveryDays != null ? minDeliveryDays.hashCode() : 0)) * 31;
        Integer maxDeliveryDays = this.maxDeliveryDays;
        int hashCode5 = (hashCode4 + (maxDeliveryDays != null ? maxDeliveryDays.hashCode() : 0)) * 31;
        ServiceType serviceType = this.serviceType;
        return hashCode5 + (serviceType != null ? serviceType.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Prints promiseUid under the label uid, the same value getUid returns.
        StringBuilder sb = new StringBuilder("ShippingMethod(uid=");
        sb.append(promiseUid);
        sb.append(", name=");
        sb.append(name);
        sb.append(", price=");
        sb.append(price);
        sb.append(", minDeliveryDays=");
        sb.append(minDeliveryDays);
        sb.append(", maxDeliveryDays=");
        sb.append(maxDeliveryDays);
        sb.append(", serviceType=");
        sb.append(serviceType);
        sb.append(")");
        return sb.toString();
    }
}
