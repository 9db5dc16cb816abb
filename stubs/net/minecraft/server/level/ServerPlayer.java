// Stand-in for Minecraft's ServerPlayer.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    /** The wire to this player's client; null for a player without one. */
    public Connection connection;
    final Set<Long> trackedChunks = new HashSet<>();
    private GameType gameMode = GameType.SURVIVAL;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level) { super(level); this.server = server; }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public boolean hasDisconnected() { return disconnected; }
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    /**
     * Always reports a change, even to the current mode, where the game returns false.
     */
    public boolean setGameMode(GameType mode) {
        gameMode = mode;
        getAbilities().mayBuild = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
        return true;
    }

    public void disconnect() {
        if (disconnected) return;
        disconnected = true;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(this));
        serverLevel().removePlayerImmediately(this);
    }

    /** The host's right click with the main hand: the client's part first, then the server's, as the game runs them. */
    public InteractionResult rightClick(BlockPos pos) {
        if (connection != null) connection.getClient().player.useItemOn(pos, InteractionHand.MAIN_HAND);
        return useItemOn(pos, InteractionHand.MAIN_HAND);
    }
}
