/*
 * Maps world X/Z coordinates onto several LiveMapData footprints, each centred on its own
 * centerX/centerZ. owner() finds the first footprint that contains a column, and voxel() reads
 * that source's voxel using local coordinates.
 */
package neoforge.mapminecraft.map;

import java.util.List;

public final class CompositeVolume {
    private final List<Source> sources;

    public record Source(LiveMapData data, int centerX, int centerZ) {}

    public CompositeVolume(List<Source> sources) { this.sources = List.copyOf(sources); }

    /** Where footprints overlap, the first matching source wins. */
    public int owner(int x, int z) {
        for (int index = 0; index < sources.size(); index++) {
            Source source = sources.get(index);
            // A footprint starts at center minus half its size. With width 64 and centerX 100, it
            // covers x 68 to 131.
            int localX = x - (source.centerX - source.data.width() / 2);
            int localZ = z - (source.centerZ - source.data.height() / 2);
            if (localX >= 0 && localZ >= 0 && localX < source.data.width() && localZ < source.data.height()) {
                return index;
            }
        }
        return -1;
    }

    public int voxel(int x, int y, int z) {
        int index = owner(x, z);
        if (index < 0) return 0;
        Source source = sources.get(index);
        LiveMapData data = source.data;
        int localX = x - (source.centerX - data.width() / 2);
        int localZ = z - (source.centerZ - data.height() / 2);
        // The column index is row-major, and y becomes relative to that column's stored height and
        // the data's floor.
        return data.voxel(localX, localZ, y - data.heightAt(localZ * data.width() + localX) - data.floor());
    }
}
