// Small replacement for Mojang's datafixerupper Codec: only what b7_core calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/** Turns values into a DynamicOps format (JSON, NBT) and back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Boolean> BOOL = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean input) {
            return DataResult.success(ops.createBoolean(input));
        }

        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };

    Codec<Integer> INT = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer input) {
            return DataResult.success(ops.createInt(input));
        }

        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    };

    Codec<Long> LONG = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Long input) {
            return DataResult.success(ops.createLong(input));
        }

        public <T> DataResult<Long> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }
    };

    Codec<Float> FLOAT = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Float input) {
            return DataResult.success(ops.createFloat(input));
        }

        public <T> DataResult<Float> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }
    };

    Codec<Double> DOUBLE = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Double input) {
            return DataResult.success(ops.createDouble(input));
        }

        public <T> DataResult<Double> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }
    };

    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    /** Integers within [min, max], both inclusive; others fail on decode and encode. */
    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(value -> value >= min && value <= max
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    /** A map whose keys are written as the string form of the key codec. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue);
                    if (key.isError()) return DataResult.error(() -> key.error().orElseThrow().message());
                    DataResult<T> value = valueCodec.encodeStart(ops, entry.getValue());
                    if (value.isError()) return DataResult.error(() -> value.error().orElseThrow().message());
                    out.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> entry : map.entrySet()) {
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(entry.getKey()));
                        // A bad entry ends decoding with a plain error; the library's map codec
                        // keeps the good entries as a partial result.
                        if (key.isError()) return DataResult.error(() -> key.error().orElseThrow().message());
                        DataResult<V> value = valueCodec.parse(ops, entry.getValue());
                        if (value.isError()) return DataResult.error(() -> value.error().orElseThrow().message());
                        out.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(Collections.unmodifiableMap(out));
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in map");
                return self.parse(ops, value).flatMap(a -> DataResult.success(a));
            }

            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                return self.encodeStart(ops, input).map(value -> {
                    out.put(name, value);
                    return out;
                });
            }
        };
    }

    /** Absent field gives Optional.empty(); a present but invalid one is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return self.parse(ops, value).map(Optional::of);
            }

            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> out) {
                if (input.isEmpty()) return DataResult.success(out);
                return self.encodeStart(ops, input.get()).map(value -> {
                    out.put(name, value);
                    return out;
                });
            }
        };
    }

    /** Absent field gives the default; the default itself is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(value -> value.orElse(defaultValue),
                value -> Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }

    default Codec<List<A>> listOf() {
        return listOf(0, Integer.MAX_VALUE);
    }

    /** Lists with min to max elements, both inclusive. */
    default Codec<List<A>> listOf(int min, int max) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                if (input.size() < min || input.size() > max) {
                    return DataResult.error(() -> "List size " + input.size() + " outside of [" + min + ":" + max + "]");
                }
                List<T> out = new ArrayList<>();
                for (A element : input) {
                    DataResult<T> value = self.encodeStart(ops, element);
                    if (value.isError()) return DataResult.error(() -> value.error().orElseThrow().message());
                    out.add(value.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }

            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(list -> {
                    if (list.size() < min || list.size() > max) {
                        return DataResult.error(() -> "List size " + list.size() + " outside of [" + min + ":" + max + "]");
                    }
                    List<A> out = new ArrayList<>();
                    for (T element : list) {
                        DataResult<A> value = self.parse(ops, element);
                        // The first bad element ends decoding with a plain error; the library's
                        // list codec keeps the good ones as a partial result.
                        if (value.isError()) return DataResult.error(() -> value.error().orElseThrow().message());
                        out.add(value.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    /** Both directions may fail. */
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                DataResult<? extends A> converted = from.apply(input);
                if (converted.isError()) return DataResult.error(() -> converted.error().orElseThrow().message());
                return self.encodeStart(ops, converted.getOrThrow());
            }

            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> {
                    DataResult<? extends S> converted = to.apply(a);
                    if (converted.isError()) return DataResult.error(() -> converted.error().orElseThrow().message());
                    return DataResult.success(converted.getOrThrow());
                });
            }
        };
    }

    /** Runs the check on decode and on encode. */
    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }
}
