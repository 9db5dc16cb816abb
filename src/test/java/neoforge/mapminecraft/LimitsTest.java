package neoforge.mapminecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.map.ServerLimits;
import neoforge.mapminecraft.map.ServerScanScheduler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class LimitsTest extends HostTest {
    void restartWith(String limits) throws IOException {
        Files.writeString(folder.resolve("config/mapminecraft-server.properties"), limits);
        server.stopServer();
        start();
    }

    @Test void aMissingFileIsWrittenWithDefaultsAndClampedValuesApplyAfterRestart() throws IOException {
        Path file = folder.resolve("config/mapminecraft-server.properties");
        assertTrue(Files.readString(file).contains("maxRadius=128"));
        restartWith("maxRadius=500\nmaxProjectors=0\nsnapshotMiB=lots\n");
        assertEquals(ServerLimits.DEFAULT.snapshotBytes(), ServerLimits.get().snapshotBytes());
        assertEquals(128, ServerLimits.get().maxRadius());
        floor();
        LiveMapBlockEntity first = projector(new BlockPos(0, 70, 0), radius(8));
        LiveMapBlockEntity second = projector(new BlockPos(0, 70, 8), radius(8));
        tickUntil(() -> first.getData().width() == 16 && second.getScanStatus() == 2);
        assertTrue(second.getData().isEmpty());
        level.setBlockAndUpdate(first.getBlockPos(), Blocks.AIR.defaultBlockState());
        tickUntil(() -> second.getData().width() == 16 && second.getScanStatus() == 0);
    }

    @Test void aScanPastTheMemoryBudgetWaitsAndFiguresFollowTheWork() throws IOException {
        restartWith("snapshotMiB=72\n");
        LiveMapBlockEntity first = projector(new BlockPos(0, 70, 0), radius(128));
        LiveMapBlockEntity second = projector(new BlockPos(600, 70, 0), radius(128));
        tickUntil(() -> first.getScanStatus() == 3 || second.getScanStatus() == 3);
        tickUntil(() -> first.getData().width() == 256 && second.getData().width() == 256 && first.getScanStatus() + second.getScanStatus() == 0);
        assertTrue(ServerScanScheduler.percentile(0.5) > 0 && ServerScanScheduler.lastNanos() > 0);
        long retained = ServerScanScheduler.retainedBytes();
        assertTrue(retained >= first.getData().bytes() + second.getData().bytes());
        level.setBlockAndUpdate(first.getBlockPos(), Blocks.AIR.defaultBlockState());
        assertTrue(retained - ServerScanScheduler.retainedBytes() >= first.getData().bytes());
        tickUntil(() -> ServerScanScheduler.lastColumns() > 0);
    }
}
