// Small replacement for Mojang's datafixerupper DataResult: only what b7_core calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Either a value or an error message. */
public final class DataResult<R> {
    private final R value;
    private final Error<R> error;

    private DataResult(R value, Error<R> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /**
     * Errors here never carry a partial value, unlike the library's DataResult, whose errors may
     * hold one.
     */
    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, new Error<>(message));
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<Error<R>> error() {
        return Optional.ofNullable(error);
    }

    public R getOrThrow() {
        if (error != null) {
            throw new IllegalStateException(error.message());
        }
        return value;
    }

    public <U> DataResult<U> map(Function<? super R, ? extends U> function) {
        return error == null ? success(function.apply(value)) : error(error.message);
    }

    public <U> DataResult<U> flatMap(Function<? super R, DataResult<U>> function) {
        return error == null ? function.apply(value) : error(error.message);
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error[" + error.message() + "]";
    }

    public static final class Error<R> {
        private final Supplier<String> message;

        Error(Supplier<String> message) {
            this.message = message;
        }

        public String message() {
            return message.get();
        }
    }
}
