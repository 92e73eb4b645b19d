/*
 * Gson serializer and deserializer for Licenseable values, shared through the single INSTANCE,
 * that map each value to Media or EditorElement.
 */
package com.dorderio.app.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import logging.Logger2;

final public class LicenseableDeserialization implements JsonSerializer, JsonDeserializer {
    public static final LicenseableDeserialization INSTANCE = new LicenseableDeserialization();

    private LicenseableDeserialization() {
        super();
    }

    @Override
    public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        Licenseable item = null;

        // Null or JSON-null input, or a null context, returns null without trying either class.
        if (json != null && !json.isJsonNull() && context != null) {
            try {
                // Media is tried first. Any failure, including a failed cast, is logged as a
                // warning and EditorElement is tried next; if that fails too, the error is logged
                // and null is returned.
                item = (Media) context.deserialize(json, Media.class);
            } catch (Throwable t) {
                Logger2.logWarning(t);
                try {
                    item = (EditorElement) context.deserialize(json, EditorElement.class);
                } catch (Throwable t1) {
                    Logger2.logError(t1);
                }
            }
        }

        return item;
    }

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        final Licenseable item = (Licenseable) src;
        JsonElement json = null;

        // Passing the concrete class lets Gson use the Media or EditorElement mapping instead of
        // the declared type.
        if (item != null)
            if (item instanceof Media)
                json = context == null ? null : context.serialize(item, Media.class);
            else if (item instanceof EditorElement)
                json = context == null ? null : context.serialize(item, EditorElement.class);
            else
                json = context == null ? null : context.serialize(item, typeOfSrc);

        // The result is never null: a null item, a null context or a null result all become
        // JsonNull.INSTANCE.
        return json == null ? JsonNull.INSTANCE : json;
    }
}
