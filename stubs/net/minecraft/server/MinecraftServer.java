// Stand-in for Minecraft's server.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final ServerLevel overworld;
    private int tickCount;

    /** Starts a server in the game folder the caller chooses (its config/ holds the settings); the mods load once a JVM. */
    public MinecraftServer(Path gameDirectory) {
        FMLPaths.loadAbsolutePaths(gameDirectory);
        ModLoader.load(Dist.CLIENT);
        // The overworld is the only level here, unlike the game, which also makes the nether and
        // the end.
        overworld = new ServerLevel(this, Level.OVERWORLD);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
    }

    public ServerLevel overworld() { return overworld; }
    public int getTickCount() { return tickCount; }

    public void tickServer(BooleanSupplier haveTime) {
        tickCount++;
        overworld.tick(haveTime);
        // Only the Post tick event is posted; NeoForge also posts ServerTickEvent.Pre before the
        // level ticks.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, this));
        // What each client receives runs at the end of the same tick, with no network between.
        for (ServerPlayer player : List.copyOf(overworld.players())) if (player.connection != null) player.connection.flush();
    }

    public boolean tickUntil(BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) tickServer(() -> true);
        return condition.getAsBoolean();
    }

    /** A player joins the overworld at the position, with a client of their own when asked. */
    public ServerPlayer placeNewPlayer(double x, double y, double z, boolean withClient) {
        ServerPlayer player = new ServerPlayer(this, overworld);
        player.setPos(x, y, z);
        overworld.addNewPlayer(player);
        if (withClient) new Minecraft(player);
        return player;
    }

    public void stopServer() {
        List.copyOf(overworld.players()).forEach(ServerPlayer::disconnect);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
