package neoforge.mapminecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.map.LiveMapData;
import neoforge.mapminecraft.map.LiveMapSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Each test runs its own stand-in server in a fresh game folder, with the mod loaded as the host loads it. */
abstract class HostTest {
    @TempDir Path folder;
    MinecraftServer server;
    ServerLevel level;

    @BeforeEach void start() { server = new MinecraftServer(folder); level = server.overworld(); }
    @AfterEach void stop() { server.stopServer(); }

    /** Machines are noisy: scans and sends stop at wall-clock deadlines, so tests wait for a condition. */
    void tickUntil(BooleanSupplier condition) { assertTrue(server.tickUntil(condition, 3000), "condition not reached"); }

    /** Stone from y 60 to 62 under grass at 63, over -16..15 in x and z. */
    void floor() {
        for (int x = -16; x < 16; x++) for (int z = -16; z < 16; z++) for (int y = 60; y < 64; y++)
            level.setBlockAndUpdate(new BlockPos(x, y, z), (y == 63 ? Blocks.GRASS_BLOCK : Blocks.STONE).defaultBlockState());
    }

    LiveMapBlockEntity projector(BlockPos pos, LiveMapSettings settings) {
        level.setBlockAndUpdate(pos, Mapminecraft.PROJECTOR.get().defaultBlockState());
        LiveMapBlockEntity be = (LiveMapBlockEntity) level.getBlockEntity(pos);
        be.applySettings(settings);
        return be;
    }

    /** The open screen's widget whose label starts so; a button is pressed only while active, as a click would. */
    static AbstractWidget widget(String label) {
        return Minecraft.getInstance().screen.children().stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
    }
    static void press(String label) { assertTrue(widget(label).active); ((Button) widget(label)).onPress(); }
    static void type(String label, String value) { ((EditBox) widget(label)).setValue(value); }

    static LiveMapSettings radius(int radius) { return LiveMapSettings.DEFAULT.withRadius(radius); }

    /** Maps are the same when their wire forms are. */
    static void assertSameMap(LiveMapData expected, LiveMapData actual) { assertEquals(wire(expected), wire(actual)); }
    static ByteBuf wire(LiveMapData map) {
        ByteBuf buf = Unpooled.buffer();
        LiveMapData.write(new FriendlyByteBuf(buf), map);
        return buf;
    }
}
