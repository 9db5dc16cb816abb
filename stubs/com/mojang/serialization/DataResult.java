// Stand-in for DataFixerUpper's DataResult.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final Optional<R> value;

    private DataResult(Optional<R> value) { this.value = value; }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(Optional.of(value)); }
    /**
     * The message is dropped here, while the library keeps it in the error result.
     */
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(Optional.empty()); }

    public Optional<R> result() { return value; }
    public <T> DataResult<T> map(Function<? super R, ? extends T> function) { return new DataResult<>(value.map(function)); }
    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) { return value.isPresent() ? function.apply(value.get()) : new DataResult<>(Optional.empty()); }
}
