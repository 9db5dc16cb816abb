// Stand-in for DataFixerUpper's RecordCodecBuilder.
package com.mojang.serialization.codecs;

import java.util.List;
import java.util.function.Function;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> field;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> field) { this.getter = getter; this.field = field; }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> field) { return new RecordCodecBuilder<>(getter, field); }

    /**
     * Returns the builder's codec as is, while the library builds a MapCodec from the returned App
     * and wraps that.
     */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends Codec<O>> builder) { return builder.apply(new Instance<>()); }

    public static final class Instance<O> {
        public <T1, T2, T3, T4, T5, T6, T7> Products.P7<O, T1, T2, T3, T4, T5, T6, T7> group(
                RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7) {
            return new Products.P7<>(List.of(t1, t2, t3, t4, t5, t6, t7));
        }
    }

    /** Writes every field under its name and reads them back in order; a missing or bad field fails the whole. */
    public static <O> Codec<O> record(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, O input) {
                DataResult<T> map = DataResult.success(ops.emptyMap());
                for (RecordCodecBuilder<O, ?> field : fields)
                    map = map.flatMap(m -> field.encode(ops, input).flatMap(value -> ops.mergeToMap(m, ops.createString(field.field.name()), value)));
                return map;
            }

            public <T> DataResult<O> parse(DynamicOps<T> ops, T input) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    // A missing key reaches the field codec as null, so a unit field still decodes
                    // here. The library's fieldOf fails on any missing key.
                    var value = fields.get(i).field.codec().parse(ops, ops.get(input, fields.get(i).field.name()).result().orElse(null)).result();
                    if (value.isEmpty()) return DataResult.error(() -> "Missing or bad field");
                    values[i] = value.get();
                }
                return DataResult.success(constructor.apply(values));
            }
        };
    }

    private <T> DataResult<T> encode(DynamicOps<T> ops, O input) { return field.codec().encodeStart(ops, getter.apply(input)); }
}
