// Stand-in for the game's RegistryOps: plain, only what b7_core calls.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

import java.util.List;
import java.util.Map;

/** A DynamicOps that also carries the registries; the format is the wrapped ops'. */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    /**
     * Only kept here and never read, while the game's RegistryOps lets codecs look up registry
     * entries through it.
     */
    private final HolderLookup.Provider registries;

    public RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public T createBoolean(boolean value) {
        return delegate.createBoolean(value);
    }

    public T createInt(int value) {
        return delegate.createInt(value);
    }

    public T createLong(long value) {
        return delegate.createLong(value);
    }

    public T createFloat(float value) {
        return delegate.createFloat(value);
    }

    public T createDouble(double value) {
        return delegate.createDouble(value);
    }

    public T createString(String value) {
        return delegate.createString(value);
    }

    public T createList(List<T> values) {
        return delegate.createList(values);
    }

    public T createMap(Map<String, T> values) {
        return delegate.createMap(values);
    }

    public DataResult<Boolean> getBooleanValue(T input) {
        return delegate.getBooleanValue(input);
    }

    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    public DataResult<List<T>> getList(T input) {
        return delegate.getList(input);
    }

    public DataResult<Map<String, T>> getMap(T input) {
        return delegate.getMap(input);
    }
}
