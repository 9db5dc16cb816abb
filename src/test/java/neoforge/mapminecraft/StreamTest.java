package neoforge.mapminecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.net.SnapshotSender;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class StreamTest extends HostTest {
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
        tickUntil(() -> copy() == null);
        // Back in view, the unchanged map is queued in the tick the chunk is sent, then arrives.
        player.teleportTo(0.5, 64, 0.5);
        server.tickServer(() -> true);
        assertTrue(SnapshotSender.lastRows() > 0 || SnapshotSender.pendingCount() > 0);
        tickUntil(() -> copy() != null && copy().getData().width() == 16);
        SnapshotSender.chunkSent(be, player);
        assertEquals(1, SnapshotSender.pendingCount());
        player.disconnect();
        assertEquals(0, SnapshotSender.pendingCount());
    }
}
