/*
 * Edits a working copy of a live map block entity's display settings, showing either the point
 * editor or the filter editor depending on pointsPage. Each accepted change replaces `working`
 * with a new MapDisplay and passes it to the block entity's previewDisplay. rebuildWidgets() runs
 * init() again, so `selected`, `color`, `working` and `error` are fields that carry state across
 * rebuilds. onClose() checks the typed block IDs on the filter page and keeps the screen open if
 * any are invalid.
 */
package neoforge.mapminecraft.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.map.MapDisplay;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class MapDisplayScreen extends Screen {
    private final Screen parent;
    private final LiveMapBlockEntity be;
    private final boolean pointsPage;
    private MapDisplay working;
    /**
     * Index of the point being edited; -1 means a new point that is not yet in the list.
     */
    private int selected = -1;
    /**
     * Stays set across rebuilds, so a new point keeps the colour last picked or loaded.
     */
    private int color = 0x55FFFF;
    private static final int[] COLORS = {0x55FFFF, 0xFF5555, 0x55FF55, 0xFFFF55, 0xFF55FF, 0x5555FF, 0xFFAA00, 0xFFFFFF};
    private EditBox name, xBox, yBox, zBox, blocks;
    private Component error = Component.empty();
    private int left, top;

    public MapDisplayScreen(Screen parent, LiveMapBlockEntity be, boolean pointsPage) {
        super(Component.translatable(pointsPage ? "screen.mapminecraft.points" : "screen.mapminecraft.filters"));
        this.parent = parent; this.be = be; this.pointsPage = pointsPage; working = be.getDisplay();
    }

    private Component text(String key) { return Component.translatable("screen.mapminecraft." + key); }
    private Button button(Component label, int x, int y, int width, Consumer<Button> action) {
        return addRenderableWidget(Button.builder(label, action::accept).bounds(x, y, width, 20).build());
    }
    /**
     * Only the labels "Name" and "Block IDs" are translated; any other label is shown literally.
     */
    private EditBox field(int x, int y, int width, String label, String value, int max) {
        EditBox box = new EditBox(font, x, y, width, 20, label.equals("Name") ? text("point.name") :
                label.equals("Block IDs") ? text("filter.blocks") : Component.literal(label));
        box.setMaxLength(max); box.setValue(value); addRenderableWidget(box); return box;
    }

    @Override protected void init() {
        // Centers a 300-wide panel and keeps its top at least 4 pixels from the screen edge.
        left = (width - 300) / 2; top = Math.max(4, (height - 228) / 2);
        if (pointsPage) {
            button(Component.literal("<"), left, top + 25, 24, b -> select(-1));
            button(text("point.new"), left + 28, top + 25, 244, b -> { selected = -1; rebuildWidgets(); });
            button(Component.literal(">"), left + 276, top + 25, 24, b -> select(1));
            // An out-of-range index falls back to a new point.
            MapDisplay.Point point = selected >= 0 && selected < working.points().size() ? working.points().get(selected) : null;
            // A new point starts at the player's block position, or at the projector's scan center
            // when there is no player.
            BlockPos pos = point == null ? minecraft.player == null ? be.getScanCenter() : minecraft.player.blockPosition() : point.pos();
            if (point != null) color = point.color();
            name = field(left, top + 63, 300, "Name", point == null ? "" : point.name(), 32);
            xBox = field(left, top + 101, 96, "X", pos.getX() + "", 9);
            yBox = field(left + 102, top + 101, 96, "Y", pos.getY() + "", 6);
            zBox = field(left + 204, top + 101, 96, "Z", pos.getZ() + "", 9);
            // If the current colour is not in COLORS (for example a loaded point's custom colour),
            // idx stays 0 and the next colour is COLORS[1]. From 0xFFFFFF at index 7, (7 + 1) % 8
            // gives 0, so the cycle wraps to 0x55FFFF.
            button(colorLabel(), left, top + 128, 146, b -> { int idx = 0; for (int i = 0; i < COLORS.length; i++) if (COLORS[i] == color) idx = i; color = COLORS[(idx + 1) % COLORS.length]; b.setMessage(colorLabel()); });
            button(text("point.here"), left + 152, top + 128, 148, b -> { if (minecraft.player != null) { BlockPos p = minecraft.player.blockPosition(); xBox.setValue(p.getX() + ""); yBox.setValue(p.getY() + ""); zBox.setValue(p.getZ() + ""); } });
            button(text("point.save"), left, top + 154, 146, b -> savePoint());
            // The delete button is only active when a point is selected, so `selected` is a valid
            // index for remove.
            Button delete = button(text("point.delete"), left + 152, top + 154, 148, b -> { ArrayList<MapDisplay.Point> values = new ArrayList<>(working.points()); values.remove(selected); working = working.withPoints(values); be.previewDisplay(working); selected = -1; error = Component.empty(); rebuildWidgets(); });
            delete.active = point != null;
        } else {
            button(filterLabel("filter.water", working.hideWater()), left, top + 28, 300, b -> { working = working.filters(!working.hideWater(), working.hideLeaves(), working.hiddenBlocks()); b.setMessage(filterLabel("filter.water", working.hideWater())); be.previewDisplay(working); });
            button(filterLabel("filter.leaves", working.hideLeaves()), left, top + 54, 300, b -> { working = working.filters(working.hideWater(), !working.hideLeaves(), working.hiddenBlocks()); b.setMessage(filterLabel("filter.leaves", working.hideLeaves())); be.previewDisplay(working); });
            blocks = field(left, top + 101, 300, "Block IDs", String.join(",", working.hiddenBlocks()), 4127);
            // Resets water, leaves and hidden blocks to their defaults but keeps the points.
            button(text("filter.clear"), left, top + 150, 300, b -> { working = MapDisplay.DEFAULT.withPoints(working.points()); be.previewDisplay(working); rebuildWidgets(); });
        }
        button(CommonComponents.GUI_DONE, left, top + 204, 300, b -> onClose());
    }
    private Component colorLabel() { return text("point.color").copy().append(" #" + String.format("%06X", color)).withStyle(s -> s.withColor(color)); }
    private Component filterLabel(String key, boolean value) { return text(key).copy().append(": ").append(CommonComponents.optionStatus(value)); }
    /**
     * Treats "new" as one extra slot in a cycle of count + 1. With 3 points, going back from -1
     * gives floorMod(-1, 4) - 1 = 2, the last point. Going forward from 2 gives floorMod(4, 4) - 1
     * = -1, back to "new".
     */
    private void select(int direction) { int count = working.points().size(); selected = Math.floorMod(selected + 1 + direction, count + 1) - 1; error = Component.empty(); rebuildWidgets(); }
    private void savePoint() {
        try {
            // NumberFormatException is a subclass of IllegalArgumentException, so text that is not
            // a number lands in the same catch as an out-of-range value.
            int x = Integer.parseInt(xBox.getValue()), y = Integer.parseInt(yBox.getValue()), z = Integer.parseInt(zBox.getValue());
            // Uses the same bounds that Point clamps to, so a saved point is rejected here rather
            // than silently moved.
            if (x < -29999872 || x > 29999871 || z < -29999872 || z > 29999871 || y < -2048 || y > 2047) throw new IllegalArgumentException();
            MapDisplay.Point point = new MapDisplay.Point(name.getValue(), new BlockPos(x, y, z), color);
            // Checked after construction because Point removes control and section characters; a
            // name made only of those becomes blank.
            if (point.name().isBlank()) throw new IllegalArgumentException();
            ArrayList<MapDisplay.Point> values = new ArrayList<>(working.points());
            if (selected < 0) {
                if (values.size() >= MapDisplay.MAX_POINTS) { error = text("point.limit"); return; }
                // Selects the new point so that later saves overwrite it instead of adding copies.
                values.add(point); selected = values.size() - 1;
            } else values.set(selected, point);
            working = working.withPoints(values); be.previewDisplay(working); error = text("point.saved"); rebuildWidgets();
        } catch (IllegalArgumentException ex) { error = text("point.invalid"); }
    }
    @Override public void onClose() {
        if (!pointsPage) {
            // Splits on commas, trims, drops empty entries and removes duplicates. For example,
            // "minecraft:stone, ,minecraft:stone" yields one ID.
            List<String> ids = Arrays.stream(blocks.getValue().split(",")).map(String::strip).filter(s -> !s.isEmpty()).distinct().toList();
            // Any ID that is over 128 characters, does not parse, or is not a registered block
            // rejects the whole list. The error is shown and the screen stays open.
            if (ids.size() > MapDisplay.MAX_BLOCKS || ids.stream().anyMatch(s -> { ResourceLocation id = ResourceLocation.tryParse(s); return s.length() > 128 || id == null || !BuiltInRegistries.BLOCK.containsKey(id); })) { error = text("filter.invalid"); return; }
            working = working.filters(working.hideWater(), working.hideLeaves(), ids);
        }
        // On the points page, coordinate or name text that has not been saved with savePoint is
        // not applied.
        be.previewDisplay(working); minecraft.setScreen(parent);
    }
    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics graphics, int mx, int my, float partial) { graphics.fill(left - 8, top - 4, left + 308, top + 228, 0xE0101418); }
    @Override public void render(GuiGraphics graphics, int mx, int my, float partial) {
        super.render(graphics, mx, my, partial); graphics.drawString(font, title, left, top + 5, 0xFFFFFF);
        if (pointsPage) {
            // Shows "+" for a new point, otherwise a 1-based position such as "(2/5)".
            graphics.drawString(font, text("point.name").copy().append(" (" + (selected < 0 ? "+" : selected + 1) + "/" + working.points().size() + ")"), left, top + 51, 0xCCCCCC);
            graphics.drawString(font, "X", left, top + 89, 0xCCCCCC); graphics.drawString(font, "Y", left + 102, top + 89, 0xCCCCCC); graphics.drawString(font, "Z", left + 204, top + 89, 0xCCCCCC);
        } else { graphics.drawString(font, text("filter.blocks"), left, top + 89, 0xCCCCCC); graphics.drawString(font, "minecraft:stone,minecraft:dirt", left, top + 126, 0xAAAAAA); }
        // Also carries the "point.saved" confirmation, not only errors.
        graphics.drawString(font, error, left, top + 184, 0xFFCC66);
    }
}
