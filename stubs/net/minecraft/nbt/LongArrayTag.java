// Stand-in for Minecraft's LongArrayTag.
package net.minecraft.nbt;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] getAsLongArray() { return data; }
    public byte getId() { return TAG_LONG_ARRAY; }
    public Tag copy() { return new LongArrayTag(data.clone()); }
}
