// Stand-in for Minecraft's Style.
package net.minecraft.network.chat;

public record Style(Integer color) {
    public static final Style EMPTY = new Style(null);

    public Style withColor(int rgb) { return new Style(rgb & 0xFFFFFF); }
}
