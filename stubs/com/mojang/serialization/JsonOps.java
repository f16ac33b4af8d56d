// Small replacement for Mojang's datafixerupper JsonOps: only what b7_core calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Codec format over gson elements (used by the JSON data reload listeners). */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createInt(int value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createLong(long value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createFloat(float value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createDouble(double value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createList(List<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    public JsonElement createMap(Map<String, JsonElement> values) {
        JsonObject object = new JsonObject();
        values.forEach(object::add);
        return object;
    }

    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean());
        // Numbers are tested with intValue here, so 256 reads true, while the library's JsonOps
        // tests byteValue and reads it as false.
        if (input instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber().intValue() != 0);
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    public DataResult<Number> getNumberValue(JsonElement input) {
        // A JSON true or false fails here, while the library's JsonOps reads it as 1 or 0.
        if (input instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber());
        return DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    public DataResult<List<JsonElement>> getList(JsonElement input) {
        if (!(input instanceof JsonArray array)) return DataResult.error(() -> "Not a list: " + input);
        List<JsonElement> out = new ArrayList<>();
        array.forEach(out::add);
        return DataResult.success(out);
    }

    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject object)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, JsonElement> out = new LinkedHashMap<>();
        object.entrySet().forEach(e -> out.put(e.getKey(), e.getValue()));
        return DataResult.success(out);
    }
}
