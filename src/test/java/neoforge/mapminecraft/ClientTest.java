/*
 * Drives the projector screens and the linker item through a player's right click. It then checks
 * both the server block entity and the client's copy, which copy() reads from the client level at
 * AT. Screens are worked with HostTest's type and press, and each effect that crosses to the other
 * side is awaited with tickUntil. SettingsService.apply is also called directly to reach the
 * THROTTLED, MISSING and DENIED answers.
 */
package neoforge.mapminecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.IntStream;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.client.LiveMapSettingsScreen;
import neoforge.mapminecraft.client.MapDisplayScreen;
import neoforge.mapminecraft.map.LiveMapData;
import neoforge.mapminecraft.map.MapDisplay;
import neoforge.mapminecraft.net.SettingsService;
import neoforge.mapminecraft.net.UpdateSettingsPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** The client's screens and tools, through the host's right click. */
class ClientTest extends HostTest {
    static final BlockPos AT = new BlockPos(0, 64, 0);

    static LiveMapBlockEntity copy() { return (LiveMapBlockEntity) Minecraft.getInstance().level.getBlockEntity(AT); }
    /**
     * An edit to radius 12 with the default display and no rescan, passed straight to
     * SettingsService.apply with a chosen position and expected revision.
     */
    UpdateSettingsPayload update(BlockPos pos, long revision) {
        return new UpdateSettingsPayload(level.dimension().location(), pos, revision, radius(12), MapDisplay.DEFAULT, false);
    }

    @Test void theScreenSavesThroughTheServerWhichAnswersEachCase() {
        floor();
        ServerPlayer player = server.placeNewPlayer(0.5, 64, 2.5, true);
        LiveMapBlockEntity be = projector(AT, radius(8));
        // Radius 8 gives a 16-wide map, so this waits for the first scan and for the client to
        // know the block.
        tickUntil(() -> copy() != null && be.getData().width() == 16);
        player.rightClick(AT);
        type("Radius", "12");
        press("Redstone");
        // Edits are previewed on the client copy before Done sends them.
        assertEquals(12, copy().getSettings().radius());
        press("Done");
        // Matching revisions show the client took the server's answer, not only its own preview.
        tickUntil(() -> be.getSettings().radius() == 12 && copy().getSettingsRevision() == be.getSettingsRevision() && copy().getSettings().redstone());
        player.rightClick(AT);
        type("Radius", "twelve");
        press("Done");
        assertInstanceOf(LiveMapSettingsScreen.class, Minecraft.getInstance().screen);

        long revision = be.getSettingsRevision();
        // Right after a save, another edit is refused as THROTTLED; the wait below lets at least
        // five server ticks pass, and width 24 = 2 × 12 confirms the rescan for radius 12.
        assertEquals(SettingsService.THROTTLED, SettingsService.apply(player, update(AT, revision)).status());
        int now = server.getTickCount();
        tickUntil(() -> server.getTickCount() >= now + 5 && be.getData().width() == 24);
        LiveMapData before = be.getData();
        type("Radius", "12");
        int rescan = server.getTickCount();
        press("Rescan now");
        tickUntil(() -> be.getData() != before);
        assertInstanceOf(LiveMapSettingsScreen.class, Minecraft.getInstance().screen);
        // 576 = 24 × 24, every column of the radius-12 map, so Rescan now scanned all of it and
        // left the screen open.
        assertEquals(576, be.getLastScannedColumns());
        // Saved elsewhere while the screen is open: Done is a conflict and the client takes the server's state.
        be.applySettings(radius(20));
        // The extra five ticks past the rescan keep the next Done from being throttled.
        tickUntil(() -> copy().getSettings().radius() == 20 && server.getTickCount() > rescan + 5);
        press("Done");
        tickUntil(() -> copy().getSettings().equals(be.getSettings()));
        assertEquals(20, be.getSettings().radius());
        var missing = SettingsService.apply(player, update(new BlockPos(0, 90, 0), 0));
        assertEquals(List.of(SettingsService.MISSING, -1L), List.of(missing.status(), missing.revision()));
        player.teleportTo(30, 64, 30);
        // From (30, 64, 30), and below as a spectator at the block, the edit is DENIED.
        assertEquals(SettingsService.DENIED, SettingsService.apply(player, update(AT, revision)).status());
        player.teleportTo(0.5, 64, 2.5);
        player.setGameMode(GameType.SPECTATOR);
        assertEquals(SettingsService.DENIED, SettingsService.apply(player, update(AT, revision)).status());
    }


    /**
     * The display the client copy holds; the point and filter screens preview into it.
     */
    static MapDisplay shown() { return copy().getDisplay(); }
    /**
     * Fills the point form with a name, the given X, and fixed Y 64 and Z -5, then saves it.
     */
    static void point(String name, String x) { type("Name", name); type("X", x); type("Y", "64"); type("Z", "-5"); press("Save point"); }

    @Test void pointsAndFiltersAreEditedPreviewedAndSavedWithTheSettings() {
        LiveMapBlockEntity be = projector(AT, radius(8));
        server.placeNewPlayer(0.5, 64, 2.5, true);
        tickUntil(() -> Minecraft.getInstance().level.getBlockEntity(AT) != null);
        server.overworld().players().get(0).rightClick(AT);
        press("Map Points");
        point("Home", "10");
        press("Colour");
        press("Save point");
        assertEquals(List.of(new MapDisplay.Point("Home", new BlockPos(10, 64, -5), 0xFF5555)), shown().points());
        // With Home this makes 17 saves, and two more follow with a blank name and an X of
        // 40,000,000, yet the display ends with 16 points.
        for (int i = 1; i < 17; i++) { press("New point"); point("P" + i, "" + i); }
        press("New point");
        point(" ", "3");
        point("Far", "40000000");
        assertEquals(16, shown().points().size());
        press(">");
        assertEquals("Home", ((EditBox) widget("Name")).getValue());
        press("<");
        press("<");
        press("Delete point");
        assertEquals(List.of(15, "P14"), List.of(shown().points().size(), shown().points().get(14).name()));
        press("Done");
        press("Map Filters");
        press("Hide water");
        type("Hidden block IDs", "stone, not a block");
        press("Done");
        assertInstanceOf(MapDisplayScreen.class, Minecraft.getInstance().screen);
        // An ID that is not a block keeps the filter screen open on Done, and nothing is applied.
        assertEquals(List.of(), shown().hiddenBlocks());
        type("Hidden block IDs", "stone, minecraft:dirt,stone");
        press("Done");
        // The bare stone gains the minecraft namespace and its repeat is dropped, keeping the
        // order of first appearance.
        assertEquals(List.of(true, List.of("minecraft:stone", "minecraft:dirt")), List.of(shown().hideWater(), shown().hiddenBlocks()));
        press("Map Filters");
        press("Clear filters");
        assertEquals(MapDisplay.DEFAULT.withPoints(shown().points()), shown());
        press("Hide leaves");
        press("Done");
        assertInstanceOf(LiveMapSettingsScreen.class, Minecraft.getInstance().screen);
        // A block update from the server resets the preview; the edits are still sent.
        MapDisplay edited = shown();
        // edited is captured first because this wait lets the server's state overwrite the
        // preview.
        tickUntil(() -> shown().equals(be.getDisplay()));
        press("Done");
        tickUntil(() -> be.getDisplay().equals(edited));
    }

    /**
     * Cancels every block right click, to show the linker does nothing when the click is
     * cancelled.
     */
    public static class Canceller {
        @SubscribeEvent public void cancel(PlayerInteractEvent.RightClickBlock event) { event.setCanceled(true); }
    }

    ServerPlayer player;

    /**
     * The linker answers in chat, so the newest message is its reply; a click that sends none
     * returns the previous one.
     */
    String click(BlockPos pos) { player.rightClick(pos); return player.messages.get(player.messages.size() - 1).getString(); }

    @Test void theLinkerLinksUnlinksAndClearsOnlyWhereTheClickIsAllowed() {
        player = server.placeNewPlayer(0.5, 64, 0.5, true);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Mapminecraft.LINKER.get()));
        // Ten spots: i 0 to 4 at z 2 and i 5 to 9 at z -2, with x running -2 to 2 in each row, so
        // at(0) is (-2, 64, 2) and at(9) is (2, 64, -2).
        List<BlockPos> at = IntStream.range(0, 10).mapToObj(i -> new BlockPos(i % 5 - 2, 64, i < 5 ? 2 : -2)).toList();
        at.forEach(pos -> projector(pos, radius(8)));
        LiveMapBlockEntity master = (LiveMapBlockEntity) level.getBlockEntity(at.get(0));
        assertEquals("Projector selected as master", click(at.get(0)));
        IntStream.range(1, 9).forEach(i -> assertEquals("Projector linked", click(at.get(i))));
        assertEquals("A master links at most 8 projectors", click(at.get(9)));
        assertEquals("Projector unlinked", click(at.get(1)));
        assertEquals("A projector cannot link to itself", click(at.get(0)));
        // at(1) was unlinked, so the client copy should list at(2) to at(8), seven links in the
        // order they were made.
        tickUntil(() -> Minecraft.getInstance().level.getBlockEntity(at.get(0)) instanceof LiveMapBlockEntity copy && copy.getLinks().equals(at.subList(2, 9)));
        player.setGameMode(GameType.SPECTATOR);
        click(at.get(9));
        player.setGameMode(GameType.SURVIVAL);
        Canceller canceller = new Canceller();
        NeoForge.EVENT_BUS.register(canceller);
        click(at.get(9));
        NeoForge.EVENT_BUS.unregister(canceller);
        // Neither the spectator click nor the cancelled one added at(9).
        assertEquals(7, master.getLinks().size());
        player.setShiftKeyDown(true);
        // Shift-clicking the master itself clears its links rather than reporting a self link.
        assertEquals("All links cleared", click(at.get(0)));
        assertEquals(List.of(), master.getLinks());
        assertNull(Minecraft.getInstance().screen);
    }
}
