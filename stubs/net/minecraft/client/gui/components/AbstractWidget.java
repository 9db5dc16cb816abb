// Stand-in for Minecraft's AbstractWidget.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /**
     * Position and size are fixed here, while the game's widgets can be moved with setX and setY.
     */
    protected final int x, y, width, height;
    private Component message;
    public boolean active = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) { this.x = x; this.y = y; this.width = width; this.height = height; this.message = message; }

    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public int getX() { return x; }
    public int getY() { return y; }

    public abstract void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
