/*
 * Holds one Gson, built once with HTML escaping off, that routes each AssignableData to
 * Assessment, Amplifier or WorkSheet by its JSON fields. Every static helper goes through that one
 * instance.
 */
package com.android.tenmarks.utils;

import com.android.tenmarks.communication.responses.Amplifier;
import com.android.tenmarks.communication.responses.Assessment;
import com.android.tenmarks.communication.responses.AssignableResponse.AssignableData;
import com.android.tenmarks.communication.responses.WorkSheet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/**
 * One shared Gson: compact, no HTML escaping, and work items mapped to their class by
 * type/worksheetType.
 */
public class GsonUtils {

    private static final Gson sGson = new GsonBuilder().disableHtmlEscaping()
            .registerTypeAdapter(AssignableData.class, new JsonDeserializer<AssignableData>() {
                @Override
                public AssignableData deserialize(JsonElement json, Type typeOfT,
                        JsonDeserializationContext context) {
                    JsonObject o = json.getAsJsonObject();
                    // "type" is checked before "worksheetType", so an object matching both becomes
                    // an Assessment. A missing field compares unequal to the primitive, so an
                    // object with neither field becomes a WorkSheet.
                    Type type = new JsonPrimitive(Assessment.TYPE).equals(o.get("type")) ? Assessment.class
                            : new JsonPrimitive(Amplifier.TYPE).equals(o.get("worksheetType")) ? Amplifier.class
                            : WorkSheet.class;
                    // The context is asked for a type other than AssignableData, so this adapter,
                    // registered for that exact type, is not re-entered.
                    return context.deserialize(json, type);
                }
            }).create();

    private GsonUtils() {
    }

    public static Gson getGson() {
        return sGson;
    }

    public static String toJson(Object o) {
        return sGson.toJson(o);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return sGson.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return sGson.fromJson(json, type);
    }
}
