// Stand-in for Minecraft's Language.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

public final class Language {
    private static final Language INSTANCE = new Language();
    /**
     * Holds only these three entries until load adds more.
     */
    private final Map<String, String> entries = new HashMap<>(Map.of("gui.done", "Done", "options.on", "ON", "options.off", "OFF"));

    public static Language getInstance() { return INSTANCE; }

    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }

    public void load(InputStream json) {
        JsonParser.parseReader(new InputStreamReader(json, StandardCharsets.UTF_8)).getAsJsonObject()
                .entrySet().forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
    }
}
