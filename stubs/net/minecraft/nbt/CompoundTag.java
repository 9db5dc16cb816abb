// Stand-in for Minecraft's CompoundTag.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backed by a LinkedHashMap that keeps insertion order, whereas Minecraft's CompoundTag uses an
 * unordered HashMap.
 */
public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /**
     * A null tag is stored here; Minecraft's put throws IllegalArgumentException.
     */
    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public void putBoolean(String key, boolean value) { put(key, NbtOps.INSTANCE.createBoolean(value)); }
    public void putInt(String key, int value) { put(key, new NumericTag(TAG_INT, value)); }
    public void putLong(String key, long value) { put(key, new NumericTag(TAG_LONG, value)); }
    public void putString(String key, String value) { put(key, StringTag.valueOf(value)); }
    public void putLongArray(String key, long[] value) { put(key, new LongArrayTag(value)); }

    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public boolean isEmpty() { return tags.isEmpty(); }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && (tag.getId() == type || type == TAG_ANY_NUMERIC && tag instanceof NumericTag);
    }

    private NumericTag number(String key) { return contains(key, TAG_ANY_NUMERIC) ? (NumericTag) tags.get(key) : new NumericTag(TAG_INT, 0); }
    public boolean getBoolean(String key) { return number(key).getAsByte() != 0; }
    public int getInt(String key) { return number(key).getAsInt(); }
    public long getLong(String key) { return number(key).getAsLong(); }
    public String getString(String key) { return contains(key, TAG_STRING) ? ((StringTag) tags.get(key)).getAsString() : ""; }
    public long[] getLongArray(String key) { return contains(key, TAG_LONG_ARRAY) ? ((LongArrayTag) tags.get(key)).getAsLongArray() : new long[0]; }
    public CompoundTag getCompound(String key) { return contains(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag(); }

    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.size() == 0 || list.getElementType() == type)) return list;
        return new ListTag();
    }

    public byte getId() { return TAG_COMPOUND; }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }
}
