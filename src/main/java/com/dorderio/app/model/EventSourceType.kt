package com.dorderio.app.model

import android.os.Bundle

/**
 * Where a push notification comes from: a marketing campaign or a customer journey of the
 * messaging service (recognised by the "pinpoint.campaign." and "pinpoint.journey." extras), or
 * anything else. The type names the analytics events for the notification and picks its
 * attributes out of the extras.
 */
enum class EventSourceType(private val eventPrefix: String, private val attributePrefix: String?, private val idAttribute: String) {
    CAMPAIGN("_campaign", "pinpoint.campaign.", "campaign_id"),
    JOURNEY("_journey", "pinpoint.journey.", "journey_id"),
    UNKNOWN("_unknown", null, "");

    /** Reads the attributes of this kind of notification out of its extras, without the prefix. */
    fun interface AttributeParser {
        fun parse(extras: Bundle): MutableMap<String, String>
    }

    /** Reads the parameters of the notification's analytics event out of its extras. */
    fun interface ParamsExtractor {
        fun extract(extras: Bundle): Map<String, String>
    }

    private val parser = AttributeParser { extras ->
        val attributes = mutableMapOf<String, String>()
        if (attributePrefix != null)
            for (key in extras.keySet())
                if (key.startsWith(attributePrefix))
                    extras.get(key)?.toString()?.let { attributes[key.removePrefix(attributePrefix)] = it }
        attributes
    }

    val paramsExtractor: ParamsExtractor = ParamsExtractor { extras -> parser.parse(extras) }

    /** The analytics event of a notification of this kind being opened. */
    val eventName: String get() = openedEventName()

    fun parser(): AttributeParser = parser

    fun attributeParser(): AttributeParser = parser

    /** The attribute naming the campaign or journey. */
    fun campaignKey(): String = idAttribute

    /** The attribute whose value identifies the campaign or journey. */
    fun campaignValueKey(): String = idAttribute

    fun foregroundEventName() = "$eventPrefix.received_foreground"

    fun backgroundEventName() = "$eventPrefix.received_background"

    fun openedEventName() = "$eventPrefix.opened_notification"

    /** The attribute naming the campaign or journey; see [campaignKey]. */
    fun idKey(): String = campaignKey()

    /** The analytics event of a notification of this kind received in the foreground; see [foregroundEventName]. */
    fun foregroundReceivedEventName() = foregroundEventName()

    /** The analytics event of a notification of this kind received in the background; see [backgroundEventName]. */
    fun backgroundReceivedEventName() = backgroundEventName()

    companion object {
        /** The kind of the notification whose extras these are. */
        @JvmStatic
        fun from(extras: Bundle?): EventSourceType =
            extras?.keySet()?.let { keys ->
                when {
                    keys.any { it.startsWith(CAMPAIGN.attributePrefix!!) } -> CAMPAIGN
                    keys.any { it.startsWith(JOURNEY.attributePrefix!!) } -> JOURNEY
                    else -> null
                }
            } ?: UNKNOWN

        @JvmStatic
        fun fromBundle(extras: Bundle?) = from(extras)

        @JvmStatic
        fun fromExtras(extras: Bundle?) = from(extras)
    }
}
