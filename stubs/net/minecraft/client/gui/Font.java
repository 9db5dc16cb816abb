// Stand-in for Minecraft's Font.
package net.minecraft.client.gui;

public class Font {
    final java.awt.Font face = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
}
