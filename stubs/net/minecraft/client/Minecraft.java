// Stand-in for Minecraft's client.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public final ClientLevel level;
    public final LocalPlayer player;
    public Screen screen;
    private final Connection connection;

    public Minecraft(ServerPlayer serverPlayer) {
        connection = new Connection(serverPlayer, this);
        serverPlayer.connection = connection;
        level = new ClientLevel(serverPlayer.level().dimension());
        player = new LocalPlayer(level, serverPlayer);
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }
    public Connection getConnection() { return connection; }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        // Every screen gets a fixed 427 x 240 size, while the game uses the window's scaled size.
        if (next != null) { next.added(); next.init(this, 427, 240); }
    }

    /** Draws the open screen at GUI scale 2 and saves it as a PNG. */
    public void saveScreenshot(Path file) throws IOException {
        BufferedImage image = new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB);
        if (screen != null) screen.render(new GuiGraphics(image), 0, 0, 0);
        ImageIO.write(image, "png", file.toFile());
    }
}
