// Stand-in for FML's loader.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static boolean loaded;

    private ModLoader() {}

    /** Constructs each @Mod class with its own mod bus, fires the registrations, then registers the dist's subscribers. */
    public static synchronized void load(Dist dist) {
        if (loaded) return;
        loaded = true;
        Blocks.AIR.defaultBlockState();
        List<IEventBus> buses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        try {
            for (Class<?> type : annotatedClasses()) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && Arrays.asList(subscriber.value()).contains(dist)) subscribers.add(type);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod == null) continue;
                IEventBus modBus = BusBuilder.builder().build();
                // Only a public constructor taking the bus is accepted; FML also allows
                // constructors taking the mod container or the dist.
                type.getConstructor(IEventBus.class).newInstance(modBus);
                try (InputStream lang = type.getResourceAsStream("/assets/" + mod.value() + "/lang/en_us.json")) {
                    if (lang != null) Language.getInstance().load(lang);
                }
                buses.add(modBus);
            }
        } catch (IOException | ReflectiveOperationException | URISyntaxException failure) {
            throw new IllegalStateException("Cannot load mods", failure);
        }
        // Posts only these four events, each to every mod bus in turn; FML fires many more
        // lifecycle events.
        for (Event event : List.of(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK), new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM),
                new RegisterEvent(Registries.BLOCK_ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE), new RegisterPayloadHandlersEvent()))
            buses.forEach(bus -> bus.post(event));
        subscribers.forEach(NeoForge.EVENT_BUS::register);
    }

    private static List<Class<?>> annotatedClasses() throws IOException, ReflectiveOperationException, URISyntaxException {
        List<Class<?>> found = new ArrayList<>();
        ClassLoader loader = ModLoader.class.getClassLoader();
        // Finds mods by scanning file-system class folders for the annotation descriptors; FML
        // reads mod metadata files instead.
        for (URL root : Collections.list(loader.getResources(""))) {
            if (!root.getProtocol().equals("file")) continue;
            Path folder = Path.of(root.toURI());
            List<Path> files;
            try (Stream<Path> walk = Files.walk(folder)) { files = walk.filter(file -> file.toString().endsWith(".class")).toList(); }
            for (Path file : files) {
                String name = folder.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", "");
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                if (bytes.contains("Lnet/neoforged/fml/common/Mod;") || bytes.contains("Lnet/neoforged/fml/common/EventBusSubscriber;"))
                    found.add(Class.forName(name, false, loader));
            }
        }
        return found;
    }
}
