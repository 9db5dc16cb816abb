package neoforge.mapminecraft.client;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.map.LiveMapData;
import neoforge.mapminecraft.map.ServerLimits;
import neoforge.mapminecraft.net.LiveMapDataPayload;
import neoforge.mapminecraft.net.SettingsResultPayload;
import neoforge.mapminecraft.net.SnapshotAssembly;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** Client side: settings results, snapshot assembly into the client's block entities, and the settings screen. */
public final class LiveMapClient {
    private record Key(ResourceLocation dimension, BlockPos pos) {}

    /** One assembly per projector, oldest first. */
    private static final Map<Key, SnapshotAssembly> ASSEMBLIES = new LinkedHashMap<>();

    private LiveMapClient() {}

    public static void openSettings(LiveMapBlockEntity be) {
        Minecraft.getInstance().setScreen(new LiveMapSettingsScreen(be));
    }

    private static LiveMapBlockEntity projector(ResourceLocation dimension, BlockPos pos) {
        var level = Minecraft.getInstance().level;
        return level != null && level.dimension().location().equals(dimension) && level.getBlockEntity(pos) instanceof LiveMapBlockEntity be ? be : null;
    }

    /** A revision of -1 means the server found no projector, so only the status is shown. */
    public static void handleSettings(SettingsResultPayload msg) {
        LiveMapBlockEntity be = projector(msg.dimension(), msg.pos());
        if (be != null && msg.revision() >= 0) be.applyAuthoritative(msg.settings(), msg.display(), msg.revision());
        if (Minecraft.getInstance().screen instanceof LiveMapSettingsScreen screen) screen.showResult(msg.status());
    }

    /**
     * Row 0 starts a new assembly; a fragment that does not fit its assembly drops it. A finished map,
     * or an empty one for a zero-height snapshot, goes to the projector's block entity.
     */
    public static void handleSnapshot(LiveMapDataPayload msg) {
        Key key = new Key(msg.dimension(), msg.pos());
        LiveMapData done = null;
        try {
            if (msg.height() == 0) {
                ASSEMBLIES.remove(key);
                done = LiveMapData.EMPTY;
            } else {
                if (msg.row() == 0) { ASSEMBLIES.remove(key); ASSEMBLIES.put(key, new SnapshotAssembly(msg)); }
                SnapshotAssembly assembly = ASSEMBLIES.get(key);
                if (assembly != null && (done = assembly.accept(msg)) != null) ASSEMBLIES.remove(key);
            }
        } catch (IllegalArgumentException mixed) {
            ASSEMBLIES.remove(key);
        }
        // The oldest assemblies in progress are dropped until the rest fit the client's budget.
        Iterator<SnapshotAssembly> oldest = ASSEMBLIES.values().iterator();
        while (oldest.hasNext() && ASSEMBLIES.values().stream().mapToLong(SnapshotAssembly::bytes).sum() > ServerLimits.get().clientSnapshotBytes()) {
            oldest.next();
            oldest.remove();
        }
        LiveMapBlockEntity be = projector(msg.dimension(), msg.pos());
        if (done != null && be != null) be.applyData(done, msg.center());
    }
}
