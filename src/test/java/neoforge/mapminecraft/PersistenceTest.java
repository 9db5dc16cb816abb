package neoforge.mapminecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.LongStream;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.map.LiveMapSettings;
import neoforge.mapminecraft.map.MapDisplay;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class PersistenceTest extends HostTest {
    @Test void reloadKeepsEverythingButTheMapWhichIsRescannedAndBadLinksAreDropped() {
        floor();
        BlockPos at = new BlockPos(0, 70, 0);
        LiveMapBlockEntity be = projector(at, new LiveMapSettings(8, true, 4, -4, true, 3, 900));
        be.applyDisplay(new MapDisplay(true, false, List.of("stone"), List.of(new MapDisplay.Point("Home", at, 0xFF0000))));
        be.toggleLink(new BlockPos(5, 70, 5));
        tickUntil(() -> be.getData().width() == 16);
        // As the host does: the saved tag is loaded into the block entity that replaces this one.
        CompoundTag saved = be.saveWithoutMetadata(level.registryAccess());
        level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(at, Mapminecraft.PROJECTOR.get().defaultBlockState());
        LiveMapBlockEntity loaded = (LiveMapBlockEntity) level.getBlockEntity(at);
        loaded.loadWithComponents(saved, level.registryAccess());
        assertEquals(List.of(be.getSettings(), be.getDisplay(), be.getLinks(), be.getSettingsRevision(), be.getLastCompletedTick(), be.getScanStatus()),
                List.of(loaded.getSettings(), loaded.getDisplay(), loaded.getLinks(), loaded.getSettingsRevision(), loaded.getLastCompletedTick(), loaded.getScanStatus()));
        assertTrue(loaded.getData().isEmpty());
        tickUntil(() -> loaded.getData().width() == 16);

        CompoundTag tag = loaded.saveWithoutMetadata(level.registryAccess());
        tag.putLongArray("Links", LongStream.concat(LongStream.of(at.asLong(), 7, 7), LongStream.range(1, 12)).toArray());
        loaded.loadWithComponents(tag, level.registryAccess());
        assertEquals(LongStream.of(7, 1, 2, 3, 4, 5, 6, 8).mapToObj(BlockPos::of).toList(), loaded.getLinks());
    }
}
