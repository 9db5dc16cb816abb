// Stand-in for Minecraft's GuiGraphics.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final Graphics2D graphics;

    public GuiGraphics(BufferedImage image) {
        graphics = image.createGraphics();
        graphics.scale(2, 2);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    private void color(int argb) { graphics.setColor(new Color((argb & 0xFC000000) == 0 ? argb | 0xFF000000 : argb, true)); }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        // Colours with near-zero alpha are made opaque here. The game does this only for text, so
        // its fill draws them transparent.
        color(argb);
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int drawString(Font font, String text, int x, int y, int rgb) {
        color(rgb);
        graphics.setFont(font.face);
        graphics.drawString(text, x, y + 7);
        return x + graphics.getFontMetrics().stringWidth(text);
    }

    public int drawString(Font font, Component text, int x, int y, int rgb) {
        Integer styled = text.getStyle().color();
        return drawString(font, text.getString(), x, y, styled == null ? rgb : styled);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int rgb) {
        graphics.setFont(font.face);
        drawString(font, text, centerX - graphics.getFontMetrics().stringWidth(text.getString()) / 2, y, rgb);
    }
}
