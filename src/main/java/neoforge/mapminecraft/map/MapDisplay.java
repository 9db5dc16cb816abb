/*
 * Immutable map display settings: water and leaf hiding, hidden block IDs, and named points. The
 * compact constructors normalize every instance, whether it comes from NBT, the network or the
 * screen. save/load convert to and from NBT, and write/read convert to and from a network buffer.
 */
package neoforge.mapminecraft.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public record MapDisplay(boolean hideWater, boolean hideLeaves, List<String> hiddenBlocks, List<MapDisplay.Point> points) {
    public static final int MAX_POINTS = 16, MAX_BLOCKS = 32;
    public static final MapDisplay DEFAULT = new MapDisplay(false, false, List.of(), List.of());

    public record Point(String name, BlockPos pos, int color) {
        public Point {
            // Removes control characters and section signs, then trims and caps the name at 32
            // characters.
            name = name == null ? "" : name.replaceAll("[\\p{Cntrl}§]", "").strip();
            if (name.length() > 32) name = name.substring(0, 32);
            pos = new BlockPos(Mth.clamp(pos.getX(), -29999872, 29999871), Mth.clamp(pos.getY(), -2048, 2047), Mth.clamp(pos.getZ(), -29999872, 29999871));
            // Keeps only 24-bit RGB; 0xFF112233 becomes 0x112233.
            color &= 0xFFFFFF;
        }
    }

    public MapDisplay {
        // IDs are canonicalized before distinct(), so "stone" and "minecraft:stone" both become
        // minecraft:stone and collapse to one entry. Entries over 128 characters or unparseable
        // are dropped, and at most 32 are kept.
        hiddenBlocks = hiddenBlocks.stream().filter(s -> s != null && s.length() <= 128).map(ResourceLocation::tryParse)
                .filter(Objects::nonNull).map(ResourceLocation::toString).distinct().limit(MAX_BLOCKS).toList();
        // Drops null points and points whose normalized name is blank, then keeps at most
        // MAX_POINTS.
        points = points.stream().filter(Objects::nonNull).filter(point -> !point.name().isBlank()).limit(MAX_POINTS).toList();
    }

    /**
     * Both copy helpers go through the constructor, so their arguments are normalized again.
     */
    public MapDisplay filters(boolean water, boolean leaves, List<String> blocks) { return new MapDisplay(water, leaves, blocks, points); }
    public MapDisplay withPoints(List<Point> value) { return new MapDisplay(hideWater, hideLeaves, hiddenBlocks, value); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag(); tag.putBoolean("HideWater", hideWater); tag.putBoolean("HideLeaves", hideLeaves);
        ListTag blocks = new ListTag(); hiddenBlocks.forEach(block -> blocks.add(StringTag.valueOf(block))); tag.put("HiddenBlocks", blocks);
        ListTag entries = new ListTag();
        for (Point point : points) {
            // The position is stored as BlockPos's packed long.
            CompoundTag entry = new CompoundTag(); entry.putString("Name", point.name()); entry.putLong("Pos", point.pos().asLong()); entry.putInt("Color", point.color()); entries.add(entry);
        }
        tag.put("Points", entries); return tag;
    }

    public static MapDisplay load(CompoundTag tag) {
        // Missing or mistyped lists read as empty.
        ListTag blocks = tag.getList("HiddenBlocks", Tag.TAG_STRING), entries = tag.getList("Points", Tag.TAG_COMPOUND);
        ArrayList<String> names = new ArrayList<>(); ArrayList<Point> points = new ArrayList<>();
        // Caps reading at the limits; the constructor then drops invalid entries.
        for (int i = 0; i < Math.min(MAX_BLOCKS, blocks.size()); i++) names.add(blocks.getString(i));
        for (int i = 0; i < Math.min(MAX_POINTS, entries.size()); i++) { CompoundTag entry = entries.getCompound(i); points.add(new Point(entry.getString("Name"), BlockPos.of(entry.getLong("Pos")), entry.getInt("Color"))); }
        return new MapDisplay(tag.getBoolean("HideWater"), tag.getBoolean("HideLeaves"), names, points);
    }

    public static void write(FriendlyByteBuf buf, MapDisplay display) {
        buf.writeBoolean(display.hideWater); buf.writeBoolean(display.hideLeaves);
        // The length caps match the ones read() uses.
        buf.writeVarInt(display.hiddenBlocks.size()); display.hiddenBlocks.forEach(block -> buf.writeUtf(block, 128));
        buf.writeVarInt(display.points.size());
        for (Point point : display.points) { buf.writeUtf(point.name(), 32); buf.writeBlockPos(point.pos()); buf.writeInt(point.color()); }
    }

    public static MapDisplay read(FriendlyByteBuf buf) {
        boolean water = buf.readBoolean(), leaves = buf.readBoolean();
        int n = count(buf, MAX_BLOCKS); ArrayList<String> blocks = new ArrayList<>();
        for (int i = 0; i < n; i++) blocks.add(buf.readUtf(128)); n = count(buf, MAX_POINTS); ArrayList<Point> points = new ArrayList<>();
        for (int i = 0; i < n; i++) points.add(new Point(buf.readUtf(32), buf.readBlockPos(), buf.readInt()));
        return new MapDisplay(water, leaves, blocks, points);
    }
    /**
     * Rejects negative or oversized counts before any entries are read.
     */
    private static int count(FriendlyByteBuf buf, int max) { int n = buf.readVarInt(); if (n < 0 || n > max) throw new IllegalArgumentException("Display list exceeds limit"); return n; }
}
