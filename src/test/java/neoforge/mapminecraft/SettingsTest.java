package neoforge.mapminecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.client.LiveMapSettingsScreen;
import neoforge.mapminecraft.map.LiveMapData;
import neoforge.mapminecraft.map.MapDisplay;
import neoforge.mapminecraft.net.SettingsService;
import neoforge.mapminecraft.net.UpdateSettingsPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class SettingsTest extends HostTest {
    static final BlockPos AT = new BlockPos(0, 64, 0);

    static LiveMapBlockEntity copy() { return (LiveMapBlockEntity) Minecraft.getInstance().level.getBlockEntity(AT); }
    UpdateSettingsPayload update(BlockPos pos, long revision, boolean refresh) {
        return new UpdateSettingsPayload(level.dimension().location(), pos, revision, radius(12), MapDisplay.DEFAULT, refresh);
    }

    @Test void theScreenSavesThroughTheServerWhichAnswersEachCase() throws Exception {
        floor();
        ServerPlayer player = server.placeNewPlayer(0.5, 64, 2.5, true);
        LiveMapBlockEntity be = projector(AT, radius(8));
        tickUntil(() -> copy() != null && be.getData().width() == 16);
        player.rightClick(AT);
        type("Radius", "12");
        press("Redstone");
        assertEquals(12, copy().getSettings().radius());
        press("Done");
        tickUntil(() -> be.getSettings().radius() == 12 && copy().getSettingsRevision() == be.getSettingsRevision() && copy().getSettings().redstone());
        player.rightClick(AT);
        type("Radius", "twelve");
        press("Done");
        Minecraft.getInstance().saveScreenshot(folder.resolve("settings.png"));
        assertInstanceOf(LiveMapSettingsScreen.class, Minecraft.getInstance().screen);

        long revision = be.getSettingsRevision();
        assertEquals(SettingsService.THROTTLED, SettingsService.apply(player, update(AT, revision, false)).status());
        int now = server.getTickCount();
        tickUntil(() -> server.getTickCount() >= now + 5 && be.getData().width() == 24);
        LiveMapData before = be.getData();
        assertEquals(SettingsService.OK, SettingsService.apply(player, update(AT, revision, true)).status());
        tickUntil(() -> be.getData() != before);
        assertEquals(576, be.getLastScannedColumns());
        copy().previewSettings(radius(30));
        PacketDistributor.sendToServer(update(AT, revision - 1, false));
        tickUntil(() -> copy().getSettings().equals(be.getSettings()));
        var missing = SettingsService.apply(player, update(new BlockPos(0, 90, 0), 0, false));
        assertEquals(List.of(SettingsService.MISSING, -1L), List.of(missing.status(), missing.revision()));
        player.teleportTo(30, 64, 30);
        assertEquals(SettingsService.DENIED, SettingsService.apply(player, update(AT, revision, false)).status());
        player.teleportTo(0.5, 64, 2.5);
        player.setGameMode(GameType.SPECTATOR);
        assertEquals(SettingsService.DENIED, SettingsService.apply(player, update(AT, revision, false)).status());
    }
}
