package neoforge.mapminecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.client.LiveMapSettingsScreen;
import neoforge.mapminecraft.client.MapDisplayScreen;
import neoforge.mapminecraft.map.MapDisplay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class DisplayEditorTest extends HostTest {
    static final BlockPos AT = new BlockPos(0, 64, 0);

    static MapDisplay shown() { return ((LiveMapBlockEntity) Minecraft.getInstance().level.getBlockEntity(AT)).getDisplay(); }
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
        assertEquals(List.of(), shown().hiddenBlocks());
        type("Hidden block IDs", "stone, minecraft:dirt,stone");
        press("Done");
        assertEquals(List.of(true, List.of("minecraft:stone", "minecraft:dirt")), List.of(shown().hideWater(), shown().hiddenBlocks()));
        press("Map Filters");
        press("Clear filters");
        assertEquals(MapDisplay.DEFAULT.withPoints(shown().points()), shown());
        press("Hide leaves");
        press("Done");
        assertInstanceOf(LiveMapSettingsScreen.class, Minecraft.getInstance().screen);
        press("Done");
        tickUntil(() -> be.getDisplay().equals(shown()));
        assertFalse(be.getDisplay().points().isEmpty());
    }
}
