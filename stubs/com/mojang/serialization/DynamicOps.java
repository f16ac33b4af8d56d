// Small replacement for Mojang's datafixerupper DynamicOps: only what b7_core calls.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** The data format a codec writes to and reads from (JSON elements, NBT tags). */
public interface DynamicOps<T> {
    T createBoolean(boolean value);

    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createDouble(double value);

    T createString(String value);

    T createList(List<T> values);

    T createMap(Map<String, T> values);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    /** Keys in the order the input holds them. */
    DataResult<Map<String, T>> getMap(T input);
}
