// Stand-in for Minecraft's LocalPlayer.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends Player {
    /**
     * Position, sneaking and held items are read from this server player.
     */
    private final Player server;

    public LocalPlayer(ClientLevel level, Player server) { super(level); this.server = server; }

    public BlockPos blockPosition() { return server.blockPosition(); }
    public boolean isShiftKeyDown() { return server.isShiftKeyDown(); }
    public ItemStack getItemInHand(InteractionHand hand) { return server.getItemInHand(hand); }
}
