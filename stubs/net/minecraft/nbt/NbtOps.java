// Stand-in for Minecraft's NbtOps.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    public Tag createInt(int value) { return new NumericTag(Tag.TAG_INT, value); }
    public Tag createBoolean(boolean value) { return new NumericTag(Tag.TAG_BYTE, (byte) (value ? 1 : 0)); }
    public Tag createString(String value) { return StringTag.valueOf(value); }
    public Tag emptyMap() { return new CompoundTag(); }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        // Only a compound is taken as the map here. The game's NbtOps also takes an end tag as an
        // empty map.
        if (!(map instanceof CompoundTag compound) || !(key instanceof StringTag name)) return DataResult.error(() -> "Not a map or key");
        CompoundTag merged = compound.copy();
        merged.put(name.getAsString(), value);
        return DataResult.success(merged);
    }

    public DataResult<Tag> get(Tag input, String key) {
        return input instanceof CompoundTag compound && compound.contains(key) ? DataResult.success(compound.get(key)) : DataResult.error(() -> "No key " + key);
    }
}
