package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A format offered in the setup tour, one entry of the bundled "format_configuration.json", which
 * maps each use ("personal", a company status, "pdf"…) to a JSON list of these:
 * `{"id": "flyer", "name": "flyer", "names": ["poster"], "related": ["a4"], "size": 3, "count": 2, "selected": true}`.
 */
class FormatEntry(
    /** The id of the format (see [AccountInfo.id]). */
    @SerializedName("id") val id: String = "",
    /** The key of the format shown for the entry. */
    @SerializedName("name") val name: String = id,
    /** Other format keys the entry stands for and switches on with it. */
    @SerializedName("names") val names: List<String>? = null,
    /** Ids of formats that count as covered by this entry. */
    @SerializedName("related") val related: List<String>? = null,
    /** How many formats the entry groups, which sets how large its circle is drawn. */
    @SerializedName("size") val size: Int = 1,
    /** How strongly the entry is recommended; the highest count wins when uses overlap. */
    @SerializedName("count") var count: Int = 0,
    /** Whether the entry starts switched on. */
    @SerializedName("selected") var selected: Boolean = false
)
