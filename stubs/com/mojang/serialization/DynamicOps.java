// Stand-in for DataFixerUpper's DynamicOps.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T createInt(int value);
    T createBoolean(boolean value);
    T createString(String value);
    T emptyMap();
    DataResult<Number> getNumberValue(T input);
    DataResult<T> mergeToMap(T map, T key, T value);
    DataResult<T> get(T input, String key);

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(number -> number.byteValue() != 0); }
}
