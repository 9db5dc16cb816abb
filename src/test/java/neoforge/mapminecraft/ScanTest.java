/*
 * Checks how a projector's scan fills LiveMapData and when it rescans. Each test lays a floor and
 * places a projector at (0, 70, 0) with radius 8. It then ticks until the map is 16 columns wide.
 * After that it reads voxels, heights, colours and scan counters from the data and the block
 * entity. The second test also places blocks inside and outside the area and moves the target with
 * applySettings. It then checks how many columns each later scan covered.
 */
package neoforge.mapminecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.map.LiveMapData;
import neoforge.mapminecraft.map.LiveMapSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * The level field and the helpers floor, projector, radius and tickUntil are inherited from
 * HostTest.
 */
class ScanTest extends HostTest {
    /**
     * Voxels store a block's default-state id, so expected values are built the same way for
     * comparison.
     */
    static int id(Block block) { return Block.getId(block.defaultBlockState()); }

    @Test void scanHoldsTheBandAboveTheLowestSurface() {
        floor();
        level.setBlockAndUpdate(new BlockPos(3, 64, 3), Blocks.SAND.defaultBlockState());
        LiveMapBlockEntity be = projector(new BlockPos(0, 70, 0), radius(8));
        tickUntil(() -> be.getData().width() == 16);
        LiveMapData map = be.getData();
        // Lowest surface 63, projector 70: the band starts at min(70, 63) - 8 = 55; columns from -8.
        assertEquals(55, map.heightAt(0) + map.floor());
        // The third voxel index is height above the band base 55: index 5 is y 60, index 8 is y 63
        // and index 9 is y 64.
        assertEquals(id(Blocks.STONE), map.voxel(0, 0, 5));
        assertEquals(id(Blocks.GRASS_BLOCK), map.voxel(0, 0, 8));
        assertEquals(0, map.voxel(0, 0, 9));
        // Sand at (3, 64, 3) lands at column (3 + 8, 3 + 8) = (11, 11) and height 64 - 55 = 9.
        assertEquals(id(Blocks.SAND), map.voxel(11, 11, 9));
        // The projector at (0, 70, 0) gives column (8, 8) and height 70 - 55 = 15.
        assertEquals(id(Mapminecraft.PROJECTOR.get()), map.voxel(8, 8, 15));
        assertEquals(0x91BD59, map.grassColor(5));
        // The first pass covers the whole 16 x 16 area, so 256 columns.
        assertEquals(256, be.getLastScannedColumns());
        assertEquals(0, be.getScanStatus());
    }

    @Test void changesInsideTheAreaAreRescannedAndATargetMoveRescansFully() {
        floor();
        LiveMapBlockEntity be = projector(new BlockPos(0, 70, 0), radius(8));
        tickUntil(() -> be.getData().width() == 16);
        level.setBlockAndUpdate(new BlockPos(5, 64, -5), Blocks.OAK_LOG.defaultBlockState());
        // The log at (5, 64, -5) maps to column (5 + 8, -5 + 8) = (13, 3) and height 9.
        tickUntil(() -> be.getData().voxel(13, 3, 9) == id(Blocks.OAK_LOG));
        // Outside the area nothing is marked: the next scans take only their one verification chunk.
        level.setBlockAndUpdate(new BlockPos(40, 64, 40), Blocks.OAK_LOG.defaultBlockState());
        // The current data object is kept so the next wait ends only once the block entity holds a
        // new one.
        LiveMapData before = be.getData();
        tickUntil(() -> be.getData() != before);
        assertEquals(64, be.getLastScannedColumns());
        be.applySettings(new LiveMapSettings(8, true, 100, 100, false, 0, 600));
        // Waiting on the data center rather than a new data object ties the following counts to
        // the scan for the moved target.
        tickUntil(() -> be.getDataCenter().getX() == 100);
        assertEquals(256, be.getLastScannedColumns());
        // After the move the column that held the projector no longer contains it, so that voxel
        // is empty.
        assertEquals(0, be.getData().voxel(8, 8, 15));
    }
}
