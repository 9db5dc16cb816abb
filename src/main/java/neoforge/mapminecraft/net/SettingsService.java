/*
 * Handles one settings update from a player. It looks for the live map block entity at the
 * requested position in the player's current dimension, then checks permission, a per-player rate
 * limit and the expected revision, in that order. Only when all three pass does it apply the
 * settings and display, with an optional refresh. The reply always carries a status together with
 * the block's state after the attempt, or defaults and revision -1 when no block was found. clear
 * resets the rate-limit record.
 */
package neoforge.mapminecraft.net;

import java.util.WeakHashMap;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.map.LiveMapSettings;
import neoforge.mapminecraft.map.MapDisplay;

import net.minecraft.server.level.ServerPlayer;

/** Validates and applies one settings update request. */
public final class SettingsService {
    public static final int OK = 0;
    public static final int DENIED = 1;
    public static final int THROTTLED = 2;
    public static final int CONFLICT = 3;
    public static final int MISSING = 4;

    /**
     * Server tick of each player's last successful update; denied, throttled or conflicting
     * requests leave it unchanged.
     */
    private static final WeakHashMap<ServerPlayer, Integer> LAST = new WeakHashMap<>();

    private SettingsService() {}

    public static SettingsResultPayload apply(ServerPlayer player, UpdateSettingsPayload msg) {
        LiveMapBlockEntity be = null;
        // The block counts as missing when the dimension differs, the chunk is not loaded, or no
        // live map block entity is there.
        if (player.level().dimension().location().equals(msg.dimension())
                && player.level().hasChunkAt(msg.pos())
                && player.level().getBlockEntity(msg.pos()) instanceof LiveMapBlockEntity found) {
            be = found;
        }

        int status;
        if (be == null) {
            status = MISSING;
        } else {
            int tick = player.server.getTickCount();
            Integer last = LAST.get(player);
            if (!InteractionAccess.canConfigure(player, msg.pos(), true)) {
                status = DENIED;
            } else if (last != null && tick - last < 5) {
                status = THROTTLED;
            } else if (msg.expectedRevision() != be.getSettingsRevision()) {
                status = CONFLICT;
            } else {
                LAST.put(player, tick);
                be.applySettings(msg.settings());
                be.applyDisplay(msg.display());
                if (msg.refresh())
                    be.requestRefresh();
                status = OK;
            }
        }

        return new SettingsResultPayload(player.level().dimension().location(), msg.pos(),
                be == null ? -1L : be.getSettingsRevision(), status,
                be == null ? LiveMapSettings.DEFAULT : be.getSettings(),
                be == null ? MapDisplay.DEFAULT : be.getDisplay());
    }

    public static void clear() {
        LAST.clear();
    }
}
