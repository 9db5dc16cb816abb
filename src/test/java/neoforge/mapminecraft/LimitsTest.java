/*
 * Starts the host with chosen contents in the server limits file and checks that the limits take
 * effect. Values are clamped or defaulted, a projector cap holds a second scan back, a memory
 * budget makes big scans wait, and sends stay within per-tick byte limits. Limits are read at
 * start, so each change goes through a restart on the same folder.
 */
package neoforge.mapminecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.map.LiveMapData;
import neoforge.mapminecraft.map.ServerLimits;
import neoforge.mapminecraft.map.ServerScanScheduler;
import neoforge.mapminecraft.net.SnapshotSender;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class LimitsTest extends HostTest {
    /**
     * Only a restart reads the file again; start() builds a new server on the same folder.
     */
    void restartWith(String limits) throws IOException {
        Files.writeString(folder.resolve("config/mapminecraft-server.properties"), limits);
        server.stopServer();
        start();
    }

    @Test void aMissingFileIsWrittenWithDefaultsAndClampedValuesApplyAfterRestart() throws IOException {
        Path file = folder.resolve("config/mapminecraft-server.properties");
        assertTrue(Files.readString(file).contains("maxRadius=128"));
        // 500 is above the 128 cap, and lots does not parse and falls back to the default. With
        // maxProjectors=0 the first projector still scans, while the second waits with status 2.
        restartWith("maxRadius=500\nmaxProjectors=0\nsnapshotMiB=lots\n");
        assertEquals(ServerLimits.DEFAULT.snapshotBytes(), ServerLimits.get().snapshotBytes());
        assertEquals(128, ServerLimits.get().maxRadius());
        floor();
        LiveMapBlockEntity first = projector(new BlockPos(0, 70, 0), radius(8));
        LiveMapBlockEntity second = projector(new BlockPos(0, 70, 8), radius(8));
        tickUntil(() -> first.getData().width() == 16 && second.getScanStatus() == 2);
        assertTrue(second.getData().isEmpty());
        level.setBlockAndUpdate(first.getBlockPos(), Blocks.AIR.defaultBlockState());
        // Removing the first projector frees its place, so the waiting one scans and its status
        // returns to 0.
        tickUntil(() -> second.getData().width() == 16 && second.getScanStatus() == 0);
    }

    @Test void aScanPastTheMemoryBudgetWaitsAndFiguresFollowTheWork() throws IOException {
        restartWith("snapshotMiB=72\n");
        LiveMapBlockEntity first = projector(new BlockPos(0, 70, 0), radius(128));
        LiveMapBlockEntity second = projector(new BlockPos(600, 70, 0), radius(128));
        // Two radius-128 scans under 72 MiB: one of them is seen waiting with status 3 before both
        // finish at width 256.
        tickUntil(() -> first.getScanStatus() == 3 || second.getScanStatus() == 3);
        tickUntil(() -> first.getData().width() == 256 && second.getData().width() == 256 && first.getScanStatus() + second.getScanStatus() == 0);
        assertTrue(ServerScanScheduler.percentile(0.5) > 0 && ServerScanScheduler.lastNanos() > 0);
        long retained = ServerScanScheduler.retainedBytes();
        assertTrue(retained >= first.getData().bytes() + second.getData().bytes());
        level.setBlockAndUpdate(first.getBlockPos(), Blocks.AIR.defaultBlockState());
        // Removing a projector gives back at least its map's bytes from the scheduler's retained
        // total.
        assertTrue(retained - ServerScanScheduler.retainedBytes() >= first.getData().bytes());
        tickUntil(() -> ServerScanScheduler.lastColumns() > 0);
        // Placed together, the last of three can never fit; the others' scans go on.
        List<LiveMapBlockEntity> more = IntStream.range(2, 5).mapToObj(i -> projector(new BlockPos(600 * i, 70, 0), radius(128))).toList();
        tickUntil(() -> more.get(2).getScanStatus() == 3 && more.get(1).getScanStatus() == 0);
        LiveMapData before = second.getData();
        // second still rescans while the newest one is stuck, so its map object is replaced.
        tickUntil(() -> second.getData() != before);
    }

    /** Until nothing is pending, every tick stays within the byte limit and pins at most eight maps a player. */
    void sendAllWithin(int byteLimit, int players, List<LiveMapBlockEntity> maps) {
        // The largest map bounds what the eight maps pinned per player may hold.
        long largest = maps.stream().mapToLong(be -> be.getData().bytes()).max().orElseThrow();
        // One tick first, so sends are queued before the loop checks them.
        server.tickServer(() -> true);
        assertTrue(SnapshotSender.pendingCount() > 0);
        tickUntil(() -> {
            assertTrue(SnapshotSender.lastBytes() <= byteLimit && SnapshotSender.retainedBytes() <= 8L * players * largest);
            return SnapshotSender.pendingCount() == 0;
        });
    }

    @Test void transfersStayWithinThePlayerAndTickLimitsAndEightAPlayer() throws IOException {
        Files.writeString(folder.resolve("config/mapminecraft-server.properties"), "networkKiBPerTick=768\n");
        server.stopServer();
        start();
        ServerPlayer one = server.placeNewPlayer(5000, 64, 5000, true), two = server.placeNewPlayer(5000, 64, 5000, false);
        List<LiveMapBlockEntity> maps = IntStream.range(0, 9).mapToObj(i -> projector(new BlockPos(i * 16, 70, 0), radius(128))).toList();
        tickUntil(() -> maps.stream().allMatch(be -> be.getData().width() == 256));
        one.teleportTo(64, 64, 0);
        // With one player, each tick stays within 512 KiB (512 << 10 = 524,288 bytes). With two,
        // the 768 KiB tick limit from the file is below 2 × 512 KiB, so that limit binds.
        sendAllWithin(512 << 10, 1, maps);
        two.teleportTo(64, 64, 0);
        sendAllWithin(768 << 10, 2, maps);
    }
}
