// Stand-in for Minecraft's Component.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    Style getStyle();

    MutableComponent copy();

    static MutableComponent translatable(String key) { return new MutableComponent(key, true); }
    static MutableComponent literal(String text) { return new MutableComponent(text, false); }
    static MutableComponent empty() { return literal(""); }
}
