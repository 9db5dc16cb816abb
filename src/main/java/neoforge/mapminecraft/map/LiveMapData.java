package neoforge.mapminecraft.map;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;

/**
 * An immutable scanned map, row-major (index = z * width + x). Each column has a height, three biome
 * colours and a band of block ids: band index dy is the block at heightAt + floor + dy. All-air bands
 * are not stored, and a map built from a previous one shares its unchanged bands.
 */
public final class LiveMapData {
    public static final LiveMapData EMPTY = new Builder(0, 0, 0, 0).build();
    /** Fixed cost, then per column its height, three colours and band reference; a stored band adds its array header. */
    private static final long BASE_BYTES = 128, COLUMN_BYTES = 20, BAND_HEADER_BYTES = 48;
    /** Network limit on width, height and band: a 256-wide map is radius 128, the largest ServerLimits allows. */
    private static final int MAX_SIZE = 256;
    private final int width, height, band, floor, stored;
    private final int[] heights, grass, foliage, water;
    private final int[][] columns;

    private LiveMapData(Builder builder) {
        width = builder.width; height = builder.height; band = builder.band; floor = builder.floor; stored = builder.stored;
        heights = builder.heights.clone(); grass = builder.grass.clone(); foliage = builder.foliage.clone(); water = builder.water.clone(); columns = builder.columns.clone();
    }

    public boolean isEmpty() { return width == 0 || height == 0; }
    public int width() { return width; }
    public int height() { return height; }
    public int band() { return band; }
    public int floor() { return floor; }
    public int heightAt(int index) { return heights[index]; }
    public int grassColor(int index) { return grass[index]; }
    public int foliageColor(int index) { return foliage[index]; }
    public int waterColor(int index) { return water[index]; }

    /** The block id dy above the column's base, 0 outside the map or the band. */
    public int voxel(int x, int z, int dy) {
        if (x < 0 || z < 0 || x >= width || z >= height || dy < 0 || dy >= band) return 0;
        int[] column = columns[z * width + x];
        return column == null ? 0 : column[dy];
    }

    public long bytes() { return bytes(width * height, stored, band); }

    /** What a map of this size takes when no band is all air. */
    public static long maximumBytes(int width, int height, int band) { return bytes((long) width * height, (long) width * height, band); }

    private static long bytes(long columns, long stored, int band) { return BASE_BYTES + columns * COLUMN_BYTES + stored * (band * 4L + BAND_HEADER_BYTES); }

    /** Row z alone as a one-row map with the same width, band and floor. */
    public LiveMapData row(int z) {
        if (isEmpty()) return EMPTY;
        Builder builder = new Builder(width, 1, band, floor);
        builder.copy(this, z * width, 0, width);
        return builder.build();
    }

    /** Runs of equal ids, as (id, length) pairs, keep a mostly solid or empty band small on the wire. */
    public static void write(FriendlyByteBuf buf, LiveMapData data) {
        buf.writeVarInt(data.width); buf.writeVarInt(data.height); buf.writeVarInt(data.band); buf.writeVarInt(data.floor);
        for (int i = 0; i < data.heights.length; i++) {
            buf.writeVarInt(data.heights[i]); buf.writeInt(data.grass[i]); buf.writeInt(data.foliage[i]); buf.writeInt(data.water[i]);
            int[] column = data.columns[i];
            for (int dy = 0, end; dy < data.band; dy = end) {
                int id = column == null ? 0 : column[dy];
                for (end = column == null ? data.band : dy + 1; end < data.band && column[end] == id; ) end++;
                buf.writeVarInt(id); buf.writeVarInt(end - dy);
            }
        }
    }

    /** Sizes are checked before anything is allocated, and every run must stay inside its band. */
    public static LiveMapData read(FriendlyByteBuf buf) {
        int width = buf.readVarInt(), height = buf.readVarInt(), band = buf.readVarInt(), floor = buf.readVarInt();
        if (width < 0 || height < 0 || band < 0 || width > MAX_SIZE || height > MAX_SIZE || band > MAX_SIZE)
            throw new IllegalArgumentException("Map exceeds limit");
        Builder builder = new Builder(width, height, band, floor);
        int[] column = new int[band];
        for (int i = 0; i < width * height; i++) {
            int columnHeight = buf.readVarInt(), grass = buf.readInt(), foliage = buf.readInt(), water = buf.readInt();
            for (int dy = 0; dy < band; ) {
                int id = buf.readVarInt(), length = buf.readVarInt();
                if (length <= 0 || length > band - dy) throw new IllegalArgumentException("Block run outside the band");
                Arrays.fill(column, dy, dy += length, id);
            }
            builder.setColumn(i, columnHeight, column, grass, foliage, water);
        }
        return builder.build();
    }

    public static final class Builder {
        private final int width, height, band, floor;
        private final int[] heights, grass, foliage, water;
        private final int[][] columns;
        private int stored;

        public Builder(int width, int height, int band, int floor) {
            this.width = width; this.height = height; this.band = band; this.floor = floor;
            heights = new int[width * height]; grass = new int[width * height]; foliage = new int[width * height]; water = new int[width * height];
            columns = new int[width * height][];
        }

        /** Starts from the previous map's columns; bands that are not set again stay shared with it. */
        public Builder(LiveMapData previous) {
            this(previous.width, previous.height, previous.band, previous.floor);
            copy(previous, 0, 0, previous.heights.length);
        }

        private void copy(LiveMapData from, int fromIndex, int toIndex, int count) {
            for (int i = toIndex; i < toIndex + count; i++) if (columns[i] != null) stored--;
            System.arraycopy(from.heights, fromIndex, heights, toIndex, count);
            System.arraycopy(from.grass, fromIndex, grass, toIndex, count);
            System.arraycopy(from.foliage, fromIndex, foliage, toIndex, count);
            System.arraycopy(from.water, fromIndex, water, toIndex, count);
            System.arraycopy(from.columns, fromIndex, columns, toIndex, count);
            for (int i = toIndex; i < toIndex + count; i++) if (columns[i] != null) stored++;
        }

        /** Copies the blocks, since the caller reuses its array. */
        public Builder setColumn(int index, int height, int[] blocks, int grass, int foliage, int water) {
            if (columns[index] != null) stored--;
            int[] column = Arrays.copyOf(blocks, band);
            columns[index] = Arrays.stream(column).allMatch(id -> id == 0) ? null : column;
            if (columns[index] != null) stored++;
            heights[index] = height; this.grass[index] = grass; this.foliage[index] = foliage; this.water[index] = water;
            return this;
        }

        public Builder putRow(int z, LiveMapData row) {
            copy(row, 0, z * width, width);
            return this;
        }

        public long bytes() { return LiveMapData.bytes(heights.length, stored, band); }

        public LiveMapData build() { return new LiveMapData(this); }
    }
}
