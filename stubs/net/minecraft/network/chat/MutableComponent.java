// Stand-in for Minecraft's MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final Object[] args;
    private final boolean translatable;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, Object[] args, boolean translatable) { this.text = text; this.args = args; this.translatable = translatable; }

    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent withStyle(UnaryOperator<Style> change) { style = change.apply(style); return this; }
    public Style getStyle() { return style; }

    public String getString() {
        StringBuilder out = new StringBuilder(translatable ? translate() : text);
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    private String translate() {
        String pattern = Language.getInstance().getOrDefault(text);
        Object[] shown = Arrays.stream(args).map(arg -> arg instanceof Component c ? c.getString() : arg).toArray();
        try { return String.format(pattern, shown); } catch (IllegalFormatException malformed) { return pattern; }
    }

    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, args, translatable);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }
}
