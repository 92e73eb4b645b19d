/*
 * Converts Android Rect values to and from Gson JSON objects with integer left, top, right and
 * bottom fields, using one shared instance for both directions. Reading never throws: a null, JSON
 * null or malformed element gives a null Rect. Writing turns a null Rect into JSON null.
 */
package com.dorderio.app.model;

import android.graphics.Rect;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import logging.Logger2;

import java.lang.reflect.Type;

public final class RectDeserialization implements JsonSerializer, JsonDeserializer {
    public static final RectDeserialization INSTANCE = new RectDeserialization();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private RectDeserialization() {
    }

    @Override
    public Object deserialize(final JsonElement rootJE, final Type type, final JsonDeserializationContext context) {
        Rect rect = null;

        if (rootJE != null && !rootJE.isJsonNull()) {
            try {
                // Throws for an element that is not an object, such as an array or a number, and
                // the catch below turns that into null.
                final JsonObject obj = rootJE.getAsJsonObject();

                if (obj != null) {
                    final JsonPrimitive left = obj.getAsJsonPrimitive("left");
                    final JsonPrimitive top = obj.getAsJsonPrimitive("top");
                    final JsonPrimitive right = obj.getAsJsonPrimitive("right");
                    final JsonPrimitive bottom = obj.getAsJsonPrimitive("bottom");
                    // A missing key leaves its primitive null and throws here. getAsInt cuts a
                    // fractional number down, so 2.9 becomes 2.
                    rect = new Rect(left.getAsInt(), top.getAsInt(), right.getAsInt(), bottom.getAsInt());
                }
            } catch (Throwable e) {
                Logger2.logThrowable(e);
            }
        }

        return rect;
    }

    @Override
    public JsonElement serialize(final Object o, final Type type, final JsonSerializationContext context) {
        // A null argument passes this cast; any other non-Rect throws ClassCastException.
        final Rect src = (Rect) o;
        JsonElement rootJE;

        if (src != null) {
            final JsonObject json = new JsonObject();
            rootJE = json;
            
            json.addProperty("left", src.left);
            json.addProperty("top", src.top);
            json.addProperty("right", src.right);
            json.addProperty("bottom", src.bottom);
        } else {
            rootJE = JsonNull.INSTANCE;
        }

        return rootJE;
    }
}
