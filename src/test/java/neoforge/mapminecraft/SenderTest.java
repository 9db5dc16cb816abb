package neoforge.mapminecraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.IntStream;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.net.SnapshotSender;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class SenderTest extends HostTest {
    /** Until nothing is pending, every tick stays within the byte limit and pins at most eight maps a player. */
    void sendAllWithin(int byteLimit, int players, List<LiveMapBlockEntity> maps) {
        long largest = maps.stream().mapToLong(be -> be.getData().bytes()).max().orElseThrow();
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
        sendAllWithin(512 << 10, 1, maps);
        two.teleportTo(64, 64, 0);
        sendAllWithin(768 << 10, 2, maps);
    }
}
