// Stand-in for Minecraft's numeric NBT tags.
package net.minecraft.nbt;

/**
 * Minecraft uses one subclass per id.
 */
public record NumericTag(byte getId, Number getAsNumber) implements Tag {
    public int getAsInt() { return getAsNumber.intValue(); }
    public long getAsLong() { return getAsNumber.longValue(); }
    public byte getAsByte() { return getAsNumber.byteValue(); }
    public Tag copy() { return this; }
}
