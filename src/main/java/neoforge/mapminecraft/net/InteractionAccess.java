/*
 * Decides whether a server player may use or configure a block by reusing the outcome of
 * NeoForge's right-click-block event. A lowest-priority listener records each player's latest
 * right-click event with the server tick it fired on, and the records are wiped at the end of
 * every tick and when the server stops, so a record can only match a call made in the same tick.
 * canUseLinker consumes a matching record and otherwise falls back to canConfigure. canConfigure
 * fires its own event at the block centre and reads the result. Both paths first pass basic
 * player, chunk and reach checks.
 */
package neoforge.mapminecraft.net;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "mapminecraft")
public final class InteractionAccess {
    /**
     * Pairs a right-click event with the server tick on which it was observed.
     */
    private record Checked(PlayerInteractEvent.RightClickBlock event, int tick) {}
    /**
     * Keys are held weakly and there is one entry per player, so a later click replaces an earlier
     * one.
     */
    private static final Map<ServerPlayer, Checked> CLICKS = new WeakHashMap<>();

    private InteractionAccess() {}

    /**
     * Lowest priority plus receiving cancelled events means the stored event carries every other
     * listener's final decision, cancellation included.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void observe(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CLICKS.put(player, new Checked(event, player.server.getTickCount()));
        }
    }

    @SubscribeEvent
    public static void endTick(ServerTickEvent.Post event) {
        CLICKS.clear();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        CLICKS.clear();
    }

    private static boolean basic(ServerPlayer player, BlockPos pos, boolean requireReach) {
        if (player.isSpectator()
                || !player.getAbilities().mayBuild
                || !player.level().hasChunkAt(pos)
                || !player.level().mayInteract(player, pos))
            return false;
        // Reach is the interaction range plus one block, compared squared against the distance
        // from the eye to the block centre; for example, a range of 4.5 gives 5.5, so the limit is
        // 30.25.
        double reach = player.blockInteractionRange() + 1.0;
        return !requireReach || player.getEyePosition()
                .distanceToSqr(Vec3.atCenterOf(pos)) <= reach * reach;
    }

    /**
     * Block or item use set to DEFAULT or TRUE passes; only cancellation or an explicit FALSE
     * denies.
     */
    private static boolean allowed(PlayerInteractEvent.RightClickBlock event) {
        return !event.isCanceled()
                && event.getUseBlock() != TriState.FALSE
                && event.getUseItem() != TriState.FALSE;
    }

    public static boolean canUseLinker(ServerPlayer player, BlockPos pos, InteractionHand hand) {
        // Removed before the basic check so a recorded click is consumed even on failure and can
        // never authorise a second call.
        Checked checked = CLICKS.remove(player);
        if (!basic(player, pos, true))
            return false;
        if (checked != null
                && checked.tick == player.server.getTickCount()
                && checked.event.getLevel() == player.level()
                && checked.event.getPos().equals(pos)
                && checked.event.getHand() == hand)
            return allowed(checked.event);
        // With no same-tick click on this level, position and hand, a fresh event decides.
        return canConfigure(player, pos, true, hand);
    }

    public static boolean canConfigure(ServerPlayer player, BlockPos pos, boolean requireReach) {
        return canConfigure(player, pos, requireReach, InteractionHand.MAIN_HAND);
    }

    public static boolean canConfigure(ServerPlayer player, BlockPos pos, boolean requireReach,
                                       InteractionHand hand) {
        if (!basic(player, pos, requireReach))
            return false;
        PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(
                player, hand, pos, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // Firing the event makes observe record it, so the record is dropped here to keep this
        // synthetic click from being reused by canUseLinker.
        CLICKS.remove(player);
        return allowed(event);
    }
}
