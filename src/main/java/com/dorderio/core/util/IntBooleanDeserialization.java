/*
 * Gson deserializer that turns "true" or "false" into a Boolean, in any letter case after
 * HelpersKt.normalize. Any other text is read as an int, and only values above zero mean true.
 * Examples: "2" gives true, while "0" and "-1" give false.
 */
package com.dorderio.core.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import kotlin.text.StringsKt;

import logging.Logger2;

import java.lang.reflect.Type;

public final class IntBooleanDeserialization implements JsonDeserializer {
    public static final IntBooleanDeserialization INSTANCE = new IntBooleanDeserialization();

    private IntBooleanDeserialization() {}

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Boolean v = null;
        if (json != null) {
            try {
                final String s = HelpersKt.normalize(json.getAsString());
                if (StringsKt.equals(s, "true", true)) {
                    v = true;
                } else if (StringsKt.equals(s, "false", true)) {
                    v = false;
                } else {
                    // Text such as "yes" fails as an int here; the error is logged and null is
                    // returned.
                    try {
                        v = json.getAsInt() > 0;
                    } catch (Throwable t) {
                        Logger2.log(t);
                    }
                }
            } catch (Throwable t) {
                Logger2.log(t);
            }
        }
        return v;
    }
}
