/*
 * Server-side state for a map projector block. It decides when terrain needs rescanning, hands
 * chunk lists to ServerScanScheduler, takes results back through completeScan, and pushes them to
 * clients through SnapshotSender and block update packets. serverTick drives the cycle: a snapshot
 * rebroadcast every 60 ticks, redstone entity counting every 10 ticks, then successful scan
 * requests at least 60 ticks apart, each mixing dirty chunks with a rotating slice of the
 * footprint. Settings, display and links travel as NBT through readMetadata, and settingsRevision
 * orders competing settings updates.
 */
package neoforge.mapminecraft.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neoforge.mapminecraft.Mapminecraft;
import neoforge.mapminecraft.map.LiveMapData;
import neoforge.mapminecraft.map.LiveMapSettings;
import neoforge.mapminecraft.map.MapDisplay;
import neoforge.mapminecraft.map.ProjectorScan;
import neoforge.mapminecraft.map.ServerLimits;
import neoforge.mapminecraft.map.ServerScanScheduler;
import neoforge.mapminecraft.map.TerrainChanges;
import neoforge.mapminecraft.net.SnapshotSender;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public class LiveMapBlockEntity extends BlockEntity {
    /**
     * MAX_LINKS caps the link list both in toggleLink and when links are read back from NBT.
     */
    private static final String SETTINGS_KEY = "Settings"; private static final String LINKS_KEY = "Links"; public static final int MAX_LINKS = 8;
    /**
     * dataCenter is the center the current data was scanned around; while it is null,
     * getDataCenter falls back to the block's own position.
     */
    private LiveMapData data = LiveMapData.EMPTY; private BlockPos dataCenter; private LiveMapSettings settings = LiveMapSettings.DEFAULT;
    private MapDisplay display = MapDisplay.DEFAULT;
    /**
     * Dirty chunks are packed ChunkPos longs kept in insertion order, so serverTick drains the
     * oldest first; verificationCursor only grows and is reduced modulo the footprint size when
     * used.
     */
    private final Set<Long> dirtyChunks = new LinkedHashSet<>(); private int verificationCursor;
    private int lastScannedColumns;
    public BlockPos getDataCenter(){return dataCenter==null?worldPosition:dataCenter;}
    public int getLastScannedColumns(){return lastScannedColumns;}
    public MapDisplay getDisplay(){return display;}
    /**
     * Preview changes only the local field, with no revision bump and no sync; applyDisplay does
     * both, but only when the value actually differs.
     */
    public void previewDisplay(MapDisplay value){display=value;}
    public void applyDisplay(MapDisplay value){if(!display.equals(value)){display=value;settingsRevision++;syncMetadata();}}
    /** Queues a chunk for rescanning if it lies inside this map's scan area; chunks outside it are ignored. */
    public void markChunkDirty(int x, int z){BlockPos c=getScanCenter();int r=settings.radius();if(x>=c.getX()-r>>4&&x<=c.getX()+r-1>>4&&z>=c.getZ()-r>>4&&z<=c.getZ()+r-1>>4)dirtyChunks.add(ChunkPos.asLong(x,z));}
    /**
     * signal holds the count of matching entities, from 0 to 15.
     */
    private final List<BlockPos> links = new ArrayList<>(); private int signal; private long ticks;
    /**
     * lastScanTick starts at -60 so the very first tick passes the 60-tick spacing check, and
     * scanRequested starts true so that tick issues a scan.
     */
    private long lastScanTick=-60L; private boolean scanRequested=true; private final int phase;
    /**
     * chunkSurfaces is passed to the scheduler with every request and is cleared whenever NBT is
     * loaded.
     */
    private final Map<Long,Integer> chunkSurfaces=new HashMap<>(); private long settingsRevision,lastCompletedTick; private int scanStatus;
    /**
     * An equal revision is also accepted, so a same-revision echo overwrites a local
     * previewSettings or previewDisplay, which never bump the revision; older revisions are
     * ignored.
     */
    public long getSettingsRevision(){return settingsRevision;} public void applyAuthoritative(LiveMapSettings value,MapDisplay view,long revision){if(revision>=settingsRevision){settings=value;display=view;settingsRevision=revision;}}
    public long getLastCompletedTick(){return lastCompletedTick;}
    public int getScanStatus(){return scanStatus;}
    public void setScanStatus(int value){if(scanStatus!=value){scanStatus=value;syncMetadata();}}
    /**
     * Cancels scheduled work so the next eligible tick can issue a fresh request that is flagged
     * as forced.
     */
    public void requestRefresh(){scanRequested=true;ServerScanScheduler.cancel(this);}
    @Override
    public void onLoad(){super.onLoad();if(level instanceof ServerLevel)TerrainChanges.register(this);}
    @Override
    public void setRemoved(){ServerScanScheduler.remove(this);TerrainChanges.unregister(this);super.setRemoved();}

    public LiveMapBlockEntity(BlockPos pos, BlockState state) {
        super(Mapminecraft.LIVE_MAP_BE.get(), pos, state);
        // Per-position offset so periodic scans of different projectors fall on different ticks.
        phase=Math.floorMod((int)pos.asLong(),160);
    }
    public LiveMapData getData() { return data; }
    public LiveMapSettings getSettings(){return settings;}
    /**
     * A target center keeps the projector's own Y and replaces only X and Z.
     */
    public BlockPos getScanCenter(){return settings.useTarget()?new BlockPos(settings.targetX(),worldPosition.getY(),settings.targetZ()):worldPosition;}
    public int getSignal(){return signal;}
    /**
     * Callers get a copy, so they cannot change the link list without going through toggleLink or
     * clearLinks.
     */
    public List<BlockPos>getLinks(){return List.copyOf(links);}

    /**
     * Self-links return INVALID and a full list returns LIMIT_REACHED, both without syncing;
     * otherwise an existing link is removed or a new one is stored as an immutable position, then
     * clients are synced.
     */
    public LinkResult toggleLink(BlockPos slave){
        if(slave.equals(worldPosition))return LinkResult.INVALID;
        LinkResult result;
        if(links.remove(slave))result=LinkResult.REMOVED;
        else{if(links.size()>=MAX_LINKS)return LinkResult.LIMIT_REACHED;links.add(slave.immutable());result=LinkResult.ADDED;}
        syncMetadata();return result;
    }
    public void clearLinks(){if(!links.isEmpty()){links.clear();syncMetadata();}}
    /**
     * The block update makes the server send getUpdatePacket, which carries the metadata from
     * getUpdateTag.
     */
    private void syncMetadata(){setChanged();if(level!=null&&!level.isClientSide)level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),Block.UPDATE_CLIENTS);}

    public void applySettings(LiveMapSettings newSettings) {
        // The radius is clamped to the server limit before sanitizing; for example, a requested
        // 300 with a limit of 128 becomes 128.
        newSettings=newSettings.withRadius(Math.min(newSettings.radius(),ServerLimits.get().maxRadius())).sanitized();
        if(settings.equals(newSettings))return;
        // Only radius and center affect terrain; a change such as detectMode or redstone keeps the
        // current data and only syncs.
        boolean terrainChanged=settings.radius()!=newSettings.radius()||settings.useTarget()!=newSettings.useTarget()||settings.targetX()!=newSettings.targetX()||settings.targetZ()!=newSettings.targetZ();
        settings=newSettings;settingsRevision++;
        // The |= keeps an already pending forced scan. On the client only the settings field and
        // revision change.
        if(level instanceof ServerLevel server){scanRequested|=terrainChanged;if(terrainChanged)ServerScanScheduler.cancel(this);TerrainChanges.register(this);setChanged();server.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),Block.UPDATE_CLIENTS);}
    }
    private void syncData(ServerLevel server){SnapshotSender.broadcast(this);}
    public void applyData(LiveMapData newData){data=newData;dataCenter=getScanCenter();}public void applyData(LiveMapData newData,BlockPos center){data=newData;dataCenter=center;}

    private void updateRedstone(ServerLevel server){
        int newSignal=0;
        // The box extends radius blocks on every axis, and at most 15 entities are collected,
        // which matches the redstone signal maximum.
        if(settings.redstone()){int radius=settings.radius();AABB box=new AABB(worldPosition).inflate(radius,radius,radius);ArrayList<Entity>found=new ArrayList<>(15);
            // Iteration aborts once 15 matches are found, so crowded areas are not fully walked.
            server.getEntities().get(EntityTypeTest.forClass(Entity.class),box,e->{if(e.getBoundingBox().intersects(box)&&matches(e))found.add(e);return found.size()>=15?AbortableIterationConsumer.Continuation.ABORT:AbortableIterationConsumer.Continuation.CONTINUE;});
            newSignal=found.size();
        }
        if(newSignal!=signal){signal=newSignal;setChanged();server.updateNeighborsAt(worldPosition,getBlockState().getBlock());}
    }
    /**
     * Mode 1 counts players, 2 enemies, 3 animals, 4 item entities; any other value counts every
     * living entity.
     */
    private boolean matches(Entity e){return switch(settings.detectMode()){case 1->e instanceof Player;case 2->e instanceof Enemy;case 3->e instanceof Animal;case 4->e instanceof ItemEntity;default->e instanceof LivingEntity;};}
    public void previewSettings(LiveMapSettings newSettings){settings=newSettings;}

    public void serverTick(){
        if(!(level instanceof ServerLevel server))return;
        // Rebroadcasting every 60 ticks keeps clients current even without scans; empty data is
        // not sent.
        ticks++;if(ticks%60==0&&!data.isEmpty())SnapshotSender.broadcast(this);
        TerrainChanges.register(this);
        if(ticks%10==0)updateRedstone(server);
        // While the scheduler still holds work for this projector, no new request is built.
        if(ServerScanScheduler.pending(this))return;
        // (ticks+phase)%60 gives each projector its own periodic slot, staggered by phase.
        boolean due=scanRequested||!dirtyChunks.isEmpty()||(ticks+phase)%60==0;
        if(!due||ticks-lastScanTick<60)return;
        var footprint=ProjectorScan.footprint(getScanCenter(),Math.min(settings.radius(),ServerLimits.get().maxRadius()));
        LinkedHashSet<Long>selected=new LinkedHashSet<>();
        // At most 4 dirty chunks go into each request; the rest wait for later ticks.
        var it=dirtyChunks.iterator();while(it.hasNext()&&selected.size()<4){selected.add(it.next());it.remove();}
        int period=Math.max(settings.interval(),ServerLimits.get().verificationTicks());
        // The quota is a ceiling division, so the footprint is revisited roughly every period
        // ticks; for example, 64 chunks with a period of 600 gives (3840+599)/600 = 7 chunks per
        // request.
        int quota=Math.max(1,(footprint.size()*60+period-1)/period);
        // The selection is a set, so verification chunks already picked as dirty are not
        // duplicated.
        for(int i=0;i<quota;i++)selected.add(footprint.get(Math.floorMod(verificationCursor++,footprint.size())));
        // On refusal the whole selection, verification chunks included, goes back into dirtyChunks
        // for a later attempt.
        if(ServerScanScheduler.request(this,List.copyOf(selected),chunkSurfaces,scanRequested)){lastScanTick=ticks;scanRequested=false;}
        else dirtyChunks.addAll(selected);
    }

    /**
     * If the scheduler returns the same data object, only the time and status are synced; new data
     * is stored with its center and broadcast as a snapshot.
     */
    public void completeScan(LiveMapData scanned,BlockPos center,int columns){
        lastScannedColumns=columns;lastCompletedTick=level==null?0:level.getGameTime();setScanStatus(0);
        if(scanned==data){syncMetadata();return;}
        data=scanned;dataCenter=center;setChanged();
        if(level instanceof ServerLevel server){syncData(server);syncMetadata();}
    }

    /** Lowest Y to scan from: 8 below the lower of projector and lowest surface, at most maxY-256 and at least minY. */
    public static int scanBase(int projectorY,int lowestSurface,int minY,int maxY){
        // Example: projectorY 70, lowestSurface 60, minY -64, maxY 320 gives min(62, 52, 64) = 52,
        // then max(-64, 52) = 52.
        return Math.max(minY,Math.min(Math.min(projectorY-8,lowestSurface-8),maxY-256));
    }
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider r) { super.saveAdditional(tag, r); tag.put("Display",display.save()); tag.putLong("SettingsRevision",settingsRevision);tag.putInt("ScanStatus",scanStatus);tag.putLong("LastScan",lastCompletedTick);
        // If encoding fails the key is left out, and readMetadata then falls back to default
        // settings.
        LiveMapSettings.CODEC.encodeStart(NbtOps.INSTANCE, settings).result().ifPresent(t -> tag.put(SETTINGS_KEY, t));
        // The links key is written only when there are links; the map data itself is never saved.
        if(!links.isEmpty()){long[]packed=new long[links.size()];for(int i=0;i<packed.length;i++)packed[i]=links.get(i).asLong();tag.putLongArray(LINKS_KEY,packed);}}

    /**
     * After loading, the data is discarded and a full rescan is forced, because scan data is not
     * saved.
     */
    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider r) { super.loadAdditional(tag, r); readMetadata(tag); data=LiveMapData.EMPTY;scanRequested=true;dirtyChunks.clear();chunkSurfaces.clear();ServerScanScheduler.cancel(this); }

    @Override
    public void handleUpdateTag(CompoundTag tag,HolderLookup.Provider r){readMetadata(tag);}
    @Override
    public void onDataPacket(Connection c,ClientboundBlockEntityDataPacket p,HolderLookup.Provider r){if(p.getTag()!=null)readMetadata(p.getTag());}
    /**
     * Missing keys read as zero, so an old or partial tag resets the revision, status and last
     * scan time.
     */
    private void readMetadata(CompoundTag tag){settingsRevision=tag.getLong("SettingsRevision");scanStatus=tag.getInt("ScanStatus");lastCompletedTick=tag.getLong("LastScan");
        display=MapDisplay.load(tag.getCompound("Display"));
        if(tag.contains(SETTINGS_KEY)) settings=LiveMapSettings.CODEC.parse(NbtOps.INSTANCE,tag.get(SETTINGS_KEY)).result().orElse(LiveMapSettings.DEFAULT).sanitized(); else settings=LiveMapSettings.DEFAULT;
        links.clear();
        // Loaded links are filtered like toggleLink: no self-link, no duplicates, and at most
        // MAX_LINKS.
        if(tag.contains(LINKS_KEY))for(long s:tag.getLongArray(LINKS_KEY)){BlockPos p=BlockPos.of(s);if(links.size()<MAX_LINKS&&!p.equals(worldPosition)&&!links.contains(p))links.add(p);}}
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider r){CompoundTag t=new CompoundTag();saveAdditional(t,r);return t;}

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    public enum LinkResult{ADDED,REMOVED,LIMIT_REACHED,INVALID}
}
