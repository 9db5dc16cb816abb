/*
 * Seeds editable text and flags from the projector's settings when the screen is built. On every
 * valid edit it rebuilds the settings and previews them on the block entity. A send packs the
 * settings, the edited display, the base revision and a rescan flag into an UpdateSettingsPayload.
 * The server's reply arrives through showResult, which advances the base revision only on success.
 * The points and filters pages are separate screens that return here, where added() rereads the
 * display.
 */
package neoforge.mapminecraft.client;

import java.util.function.Consumer;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.map.LiveMapSettings;
import neoforge.mapminecraft.map.MapDisplay;
import neoforge.mapminecraft.net.SettingsService;
import neoforge.mapminecraft.net.UpdateSettingsPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Edits a projector's settings. Every valid change previews on the block entity. Done sends them with the
 * display (edited on the points and filters pages) and closes; Rescan sends them with a full rescan asked
 * for and stays open, showing the server's answer.
 */
public class LiveMapSettingsScreen extends Screen {
    private final LiveMapBlockEntity be;
    /**
     * Values are kept as typed text so a half-typed value survives a widget rebuild; they are
     * parsed only in settings().
     */
    private String radius, interval, targetX, targetZ;
    private boolean useTarget, redstone;
    private int detectMode;
    /**
     * The settings revision the current edits are based on; it is sent with every update.
     */
    private long revision;
    /** The edited display, taken when shown: a block update resets the preview. */
    private MapDisplay display;
    private Component error = Component.empty(), result = Component.empty();
    private int left, top;

    public LiveMapSettingsScreen(LiveMapBlockEntity be) {
        super(Component.translatable("screen.mapminecraft.settings"));
        this.be = be;
        LiveMapSettings settings = be.getSettings();
        radius = settings.radius() + ""; interval = settings.interval() + ""; targetX = settings.targetX() + ""; targetZ = settings.targetZ() + "";
        useTarget = settings.useTarget(); redstone = settings.redstone(); detectMode = settings.detectMode(); revision = be.getSettingsRevision();
    }

    private Component text(String key) { return Component.translatable("screen.mapminecraft." + key); }
    private Component toggle(String key, boolean value) { return text(key).copy().append(": ").append(CommonComponents.optionStatus(value)); }
    private void button(Component label, int x, int y, int width, Consumer<Button> action) {
        addRenderableWidget(Button.builder(label, action::accept).bounds(x, y, width, 20).build());
    }
    private void field(int x, int y, String key, String value, Consumer<String> responder) {
        EditBox box = new EditBox(font, x, y, 96, 20, text(key));
        // Nine characters fit -29999984, the border's extent. Each keystroke stores the text first
        // and then previews.
        box.setMaxLength(9); box.setValue(value); box.setResponder(v -> { responder.accept(v); preview(); }); addRenderableWidget(box);
    }

    @Override protected void init() {
        // Centres the 300-wide panel and keeps its top at least 4 pixels below the screen edge.
        left = (width - 300) / 2; top = Math.max(4, (height - 228) / 2);
        field(left, top + 30, "radius", radius, v -> radius = v);
        field(left + 102, top + 30, "interval", interval, v -> interval = v);
        // Cycles the detect mode 0, 1, 2, 3, 4 and back to 0. changed() rebuilds the widgets so
        // the label shows the new mode.
        button(text("detect").copy().append(": ").append(text("detect." + detectMode)), left + 204, top + 30, 96, b -> { detectMode = (detectMode + 1) % 5; changed(); });
        button(toggle("target", useTarget), left, top + 68, 96, b -> { useTarget = !useTarget; changed(); });
        field(left + 102, top + 68, "target.x", targetX, v -> targetX = v);
        field(left + 204, top + 68, "target.z", targetZ, v -> targetZ = v);
        button(toggle("redstone", redstone), left, top + 94, 146, b -> { redstone = !redstone; changed(); });
        // Rescan sends with a full rescan requested and leaves the screen open to show the answer.
        button(text("refresh"), left + 152, top + 94, 148, b -> send(true));
        button(text("points"), left, top + 120, 146, b -> open(true));
        button(text("filters"), left + 152, top + 120, 148, b -> open(false));
        // Done goes through onClose, so an invalid field keeps the screen open.
        button(CommonComponents.GUI_DONE, left, top + 204, 300, b -> onClose());
    }

    /** NumberFormatException, from a field that is not a whole number. */
    private LiveMapSettings settings() {
        // strip() tolerates surrounding spaces, but an empty field or any other non-integer text
        // throws.
        return new LiveMapSettings(Integer.parseInt(radius.strip()), useTarget, Integer.parseInt(targetX.strip()), Integer.parseInt(targetZ.strip()),
                redstone, detectMode, Integer.parseInt(interval.strip()));
    }
    private void preview() {
        // An invalid field leaves the last valid preview on the block entity and only shows the
        // error.
        try { be.previewSettings(settings()); error = Component.empty(); } catch (NumberFormatException bad) { error = text("invalid"); }
    }
    /**
     * Button labels hold their state, so the widgets are rebuilt. init reseeds the edit boxes from
     * the stored text, so nothing typed is lost.
     */
    private void changed() { preview(); rebuildWidgets(); }
    /**
     * Runs each time this screen is set, including on return from a points or filters page, so the
     * display is reread from the block entity.
     */
    @Override public void added() { display = be.getDisplay(); }
    /**
     * Puts the edited display on the block entity before leaving, so the page opened and the later
     * added() both read it from there.
     */
    private void open(boolean points) { be.previewDisplay(display); minecraft.setScreen(new MapDisplayScreen(this, be, points)); }
    /** Once saved, later edits are made against the server's answer. */
    public void showResult(int status) { result = text("result." + status); if (status == SettingsService.OK) revision = be.getSettingsRevision(); }

    /** A field that is not a number sends nothing and keeps the screen open with an error. */
    private boolean send(boolean refresh) {
        LiveMapSettings settings;
        // Reports false without sending, so onClose stays open and a Rescan click has no effect.
        try { settings = settings(); } catch (NumberFormatException bad) { error = text("invalid"); return false; }
        // The sent settings are previewed first, so the block entity shows them before the server
        // answers.
        be.previewSettings(settings);
        // The dimension and position identify the projector; the client's settings handler uses
        // the same pair to find the block entity the reply belongs to.
        PacketDistributor.sendToServer(new UpdateSettingsPayload(be.getLevel().dimension().location(), be.getBlockPos(), revision, settings, display, refresh));
        return true;
    }
    /**
     * Escape and Done both close only after a successful send, so every close submits the
     * settings.
     */
    @Override public void onClose() { if (send(false)) minecraft.setScreen(null); }
    /**
     * A single-player game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Draws a mostly opaque dark panel reaching 8 pixels beyond the widgets on each side, in place
     * of the usual background.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mx, int my, float partial) { graphics.fill(left - 8, top - 4, left + 308, top + 228, 0xE0101418); }
    @Override public void render(GuiGraphics graphics, int mx, int my, float partial) {
        super.render(graphics, mx, my, partial); graphics.drawString(font, title, left, top + 5, 0xFFFFFF);
        graphics.drawString(font, text("radius"), left, top + 18, 0xCCCCCC); graphics.drawString(font, text("interval"), left + 102, top + 18, 0xCCCCCC);
        graphics.drawString(font, text("target.x"), left + 102, top + 56, 0xCCCCCC); graphics.drawString(font, text("target.z"), left + 204, top + 56, 0xCCCCCC);
        // The scan status is read from the block entity every frame, so it changes while the
        // screen is open.
        graphics.drawString(font, text("status." + be.getScanStatus()), left, top + 150, 0xCCCCCC);
        graphics.drawString(font, result, left, top + 166, 0xAAFFAA); graphics.drawString(font, error, left, top + 184, 0xFFCC66);
    }
}
