/*
 * Checks that a projector's map reaches a client and is sent again when its chunk returns. It also
 * checks that the redstone signal counts entities by detect mode, and what a save and reload keep.
 * Scans and sends are awaited with tickUntil, while SnapshotSender's counters are read right after
 * single ticks or direct calls.
 */
package neoforge.mapminecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.LongStream;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.map.LiveMapSettings;
import neoforge.mapminecraft.map.MapDisplay;
import neoforge.mapminecraft.net.SnapshotSender;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Streaming to clients, redstone output, and saving and loading. */
class ProjectorTest extends HostTest {
    /**
     * Above the floor's grass at y 63.
     */
    static final BlockPos AT = new BlockPos(0, 70, 0);

    static LiveMapBlockEntity copy() { return (LiveMapBlockEntity) Minecraft.getInstance().level.getBlockEntity(AT); }

    @Test void theClientAssemblesTheMapAndGetsItAgainWithTheChunk() {
        floor();
        ServerPlayer player = server.placeNewPlayer(0.5, 64, 0.5, true);
        LiveMapBlockEntity be = projector(AT, radius(8));
        tickUntil(() -> copy() != null && copy().getData().width() == 16);
        assertSameMap(be.getData(), copy().getData());
        assertEquals(be.getDataCenter(), copy().getDataCenter());
        player.teleportTo(1000, 64, 1000);
        // Far away, the chunk leaves the client and the client's block entity goes with it.
        tickUntil(() -> copy() == null);
        // Back in view, the unchanged map is queued in the tick the chunk is sent, then arrives.
        player.teleportTo(0.5, 64, 0.5);
        server.tickServer(() -> true);
        assertTrue(SnapshotSender.lastRows() > 0 || SnapshotSender.pendingCount() > 0);
        tickUntil(() -> copy() != null && copy().getData().width() == 16);
        SnapshotSender.chunkSent(be, player);
        // A direct chunkSent queues one send for this player, and disconnecting drops it.
        assertEquals(1, SnapshotSender.pendingCount());
        player.disconnect();
        assertEquals(0, SnapshotSender.pendingCount());
    }


    void spawn(Entity entity, double x) { entity.setPos(x, 64, 2); level.addFreshEntity(entity); }
    /**
     * Sets radius 8 with the given redstone flag and mode, then waits for the signal read upward
     * from the block.
     */
    void expect(LiveMapBlockEntity be, boolean redstone, int mode, int signal) {
        be.applySettings(new LiveMapSettings(8, false, 0, 0, redstone, mode, 600));
        tickUntil(() -> level.getSignal(AT, Direction.UP) == signal);
    }

    @Test void signalCountsTheDetectModesEntitiesWithinTheRadiusUpToFifteen() {
        LiveMapBlockEntity be = projector(AT, radius(8));
        for (int i = 0; i < 3; i++) spawn(new Monster(level) {}, i);
        spawn(new Animal(level) {}, 4);
        spawn(new ItemEntity(level, 0, 0, 0, ItemStack.EMPTY), 5);
        spawn(new Monster(level) {}, 30);
        // Monsters at x 0, 1 and 2, an animal at 4 and an item at 5 lie within radius 8; the
        // monster at x 30 does not, so mode 2 counts 3.
        expect(be, true, 2, 3);
        expect(be, true, 3, 1);
        expect(be, true, 4, 1);
        expect(be, true, 0, 4);
        for (int i = 0; i < 20; i++) spawn(new Monster(level) {}, -i / 4.0);
        // Twenty more monsters at x 0 down to -4.75 make 23 in range, and the signal stops at 15.
        expect(be, true, 2, 15);
        expect(be, false, 2, 0);
    }

    @Test void reloadKeepsEverythingButTheMapWhichIsRescannedAndBadLinksAreDropped() {
        floor();
        LiveMapBlockEntity be = projector(AT, new LiveMapSettings(8, true, 4, -4, true, 3, 900));
        be.applyDisplay(new MapDisplay(true, false, List.of("stone"), List.of(new MapDisplay.Point("Home", AT, 0xFF0000))));
        be.toggleLink(new BlockPos(5, 70, 5));
        tickUntil(() -> be.getData().width() == 16);
        // As the host does: the saved tag is loaded into the block entity that replaces this one.
        CompoundTag saved = be.saveWithoutMetadata(level.registryAccess());
        level.setBlockAndUpdate(AT, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(AT, Mapminecraft.PROJECTOR.get().defaultBlockState());
        LiveMapBlockEntity loaded = (LiveMapBlockEntity) level.getBlockEntity(AT);
        loaded.loadWithComponents(saved, level.registryAccess());
        assertEquals(List.of(be.getSettings(), be.getDisplay(), be.getLinks(), be.getSettingsRevision(), be.getLastCompletedTick(), be.getScanStatus()),
                List.of(loaded.getSettings(), loaded.getDisplay(), loaded.getLinks(), loaded.getSettingsRevision(), loaded.getLastCompletedTick(), loaded.getScanStatus()));
        // The map itself is not in the tag: it starts empty and is scanned again.
        assertTrue(loaded.getData().isEmpty());
        tickUntil(() -> loaded.getData().width() == 16);

        CompoundTag tag = loaded.saveWithoutMetadata(level.registryAccess());
        // The links given are the block's own position, 7 twice, then 1 to 11.
        tag.putLongArray("Links", LongStream.concat(LongStream.of(AT.asLong(), 7, 7), LongStream.range(1, 12)).toArray());
        loaded.loadWithComponents(tag, level.registryAccess());
        // Dropping its own position and the repeats of 7 leaves 7, 1 to 6, 8 to 11, and keeping
        // the first eight gives 7, 1, 2, 3, 4, 5, 6, 8.
        assertEquals(LongStream.of(7, 1, 2, 3, 4, 5, 6, 8).mapToObj(BlockPos::of).toList(), loaded.getLinks());
    }
}
