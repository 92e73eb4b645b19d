package com.dorderio.app.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * A postal address of the user, as "business/address" stores it: the contact details, the address
 * lines and, for business orders, the tax ids. An address without an id has not been saved yet
 * (it is created with POST, then updated with PUT on "business/address/{id}").
 */
class Address : Cloneable {
    @SerializedName("id") var id: Long? = null
    @SerializedName("company") var company: String? = null
    @SerializedName("first_name") var firstName: String? = null
    @SerializedName("last_name") var lastName: String? = null
    @SerializedName("email") var email: String? = null
    @SerializedName("phone") var phone: String? = null
    @SerializedName("federal_tax_id") var federalTaxId: String? = null
    @SerializedName("state_tax_id") var stateTaxId: String? = null
    @SerializedName("address_line_1") var addressLine1: String? = null
    @SerializedName("address_line_2") var addressLine2: String? = null
    @SerializedName("city") var city: String? = null
    /** The state, province or county, as the country's postal rules name it. */
    @SerializedName("county") var county: String? = null
    /** The state a business is registered in, which its state tax id belongs to. */
    @SerializedName("registration_state") var registrationState: String? = null
    @SerializedName("postcode") var postcode: String? = null
    /** The ISO country code. */
    @SerializedName("country") var country: String? = null
    @SerializedName("is_business") var isBusiness: Boolean = false

    /**
     * The contact and postal details of this address, the part that payments use as billing
     * details. Setting it copies those fields from the given details, and null clears them.
     */
    var details: Details?
        get() = Details(
            company, firstName, lastName, email, phone,
            addressLine1, addressLine2, city, county, postcode, country
        )
        set(value) {
            company = value?.company
            firstName = value?.firstName
            lastName = value?.lastName
            email = value?.email
            phone = value?.phone
            addressLine1 = value?.addressLine1
            addressLine2 = value?.addressLine2
            city = value?.city
            county = value?.county
            postcode = value?.postcode
            country = value?.country
        }

    /**
     * The address on one line, for example "1 Main St, Apt 2, Springfield, IL 62701".
     */
    val displayText: String
        get() = listOfNotNull(
            addressLine1, addressLine2, city,
            listOfNotNull(county, postcode).filter { it.isNotBlank() }.joinToString(" ")
        ).filter { it.isNotBlank() }.joinToString(", ")

    /**
     * What logs may show of this address: its id and place, without names or contact details.
     */
    val summary: String
        get() = "Address(id=$id, country=$country, county=$county, business=$isBusiness)"

    /** The JSON the server takes for this address. */
    val json: JSONObject
        get() = JSONObject(Gson().toJson(this))

    public override fun clone(): Address = super.clone() as Address

    /**
     * The name and address as shown in the address picker.
     */
    override fun toString(): String =
        listOfNotNull(listOfNotNull(firstName, lastName).joinToString(" ").ifBlank { company }, displayText)
            .filter { it.isNotBlank() }
            .joinToString("\n")

    override fun equals(other: Any?) =
        other is Address && (if (id != null) id == other.id else other.id == null && json.toString() == other.json.toString())

    override fun hashCode() = id?.hashCode() ?: json.toString().hashCode()

    /**
     * Contact and postal details, without the tax ids; a print order keeps them as its billing
     * details.
     */
    data class Details(
        @SerializedName("company") val company: String? = null,
        @SerializedName("first_name") val firstName: String? = null,
        @SerializedName("last_name") val lastName: String? = null,
        @SerializedName("email") val email: String? = null,
        @SerializedName("phone") val phone: String? = null,
        @SerializedName("address_line_1") val addressLine1: String? = null,
        @SerializedName("address_line_2") val addressLine2: String? = null,
        @SerializedName("city") val city: String? = null,
        @SerializedName("county") val county: String? = null,
        @SerializedName("postcode") val postcode: String? = null,
        @SerializedName("country") val country: String? = null
    )

    /**
     * Which tax ids a country asks for, for private and for business orders, and the local names
     * shown as hints (for example "CPF" and "CNPJ" in Brazil). Countries without a configuration
     * use the defaults: no tax ids at all.
     */
    class TaxIdConfig(
        val federalTaxIdVisible: Boolean = false,
        val federalTaxIdVisibleForBusiness: Boolean = false,
        /** Whether the user can switch between a private and a business order. */
        val businessSwitchVisible: Boolean = false,
        val federalTaxIdHint: String? = null,
        val federalTaxIdHintForBusiness: String? = null,
        val stateTaxIdHint: String? = null,
        val stateTaxIdVisible: Boolean = false,
        val stateTaxIdVisibleForBusiness: Boolean = false
    ) {
        /** The federal tax id's local name for private orders. */
        val federalTaxIdName: String? get() = federalTaxIdHint

        /** The federal tax id's local name when the business switch is on. */
        val checkedFederalTaxIdName: String? get() = federalTaxIdHintForBusiness

        val hasStateTaxId: Boolean get() = stateTaxIdVisible

        val checkedHasStateTaxId: Boolean get() = stateTaxIdVisibleForBusiness
    }
}
