/*
 * Gson adapter, shared through INSTANCE, that writes a Date as a "yyyy-MM-dd HH:mm:ss" string in
 * UTC and reads such strings back through the same dateFormat. For example, the epoch instant
 * serializes to "1970-01-01 00:00:00". A null element gives a null Date, and so does text that
 * does not parse, after its ParseException is logged.
 */
package com.dorderio.core.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import logging.Logger2;

import java.lang.reflect.Type;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateSerialization implements JsonSerializer, JsonDeserializer {
    public static final DateSerialization INSTANCE = new DateSerialization();
    /**
     * Locale.US keeps the digits ASCII on every device. UTC makes output independent of the device
     * time zone. Other classes use it from any thread too, so parsing and formatting lock on it.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) {
        // DateFormat.format(Date) and parse(String) delegate to these two overloads, so locking
        // them also covers the one-argument calls.
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    };

    static {
        // This runs during class initialization, which finishes before any other class can read
        // dateFormat, so no caller sees the device zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private DateSerialization() {}

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Date date = null;
        if (json != null) {
            try {
                date = dateFormat.parse(json.getAsString());
            } catch (ParseException e) {
                Logger2.log(e);
            }
        }
        return date;
    }

    @Override
    public JsonElement serialize(Object value, Type typeOfSrc, JsonSerializationContext context) {
        final Date src = (Date) value;
        return src != null ? new JsonPrimitive(dateFormat.format(src)) : null;
    }
}
