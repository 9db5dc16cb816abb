/*
 * Declares the mod's block, items and block entity type through deferred registers. It attaches
 * those registers and the payload registration to the mod event bus. The holders are bound only
 * once registration runs, so suppliers that call PROJECTOR.get() work only from inside
 * registration. The network channel carries two payloads to clients and one to the server.
 */
package neoforge.mapminecraft;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.block.ProjectorBlock;
import neoforge.mapminecraft.item.LinkerItem;
import neoforge.mapminecraft.net.LiveMapDataPayload;
import neoforge.mapminecraft.net.SettingsResultPayload;
import neoforge.mapminecraft.net.UpdateSettingsPayload;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the projector, its item and block entity type, the linker and the mod's payloads. */
@Mod(Mapminecraft.MODID)
public class Mapminecraft {
    public static final String MODID = "mapminecraft";
    /**
     * A deferred register takes effect only after it is attached to the mod bus in the
     * constructor.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MODID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MODID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);

    public static final DeferredHolder<Block, ProjectorBlock> PROJECTOR =
            BLOCKS.register("projector", () -> new ProjectorBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<Item, BlockItem> PROJECTOR_ITEM =
            ITEMS.register("projector", () -> new BlockItem(PROJECTOR.get(), new Item.Properties()));
    public static final DeferredHolder<Item, LinkerItem> LINKER =
            ITEMS.register("linker", () -> new LinkerItem(new Item.Properties()));
    /**
     * This reuses the path "projector" from the block and the item, which is allowed because each
     * entry lives in a different registry. The type is valid only on the projector block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LiveMapBlockEntity>> LIVE_MAP_BE =
            BLOCK_ENTITIES.register("projector", () -> BlockEntityType.Builder.of(LiveMapBlockEntity::new, PROJECTOR.get()).build(null));

    /**
     * The loader passes in the mod event bus; the registers and the payload listener must be
     * attached here, before registry events fire.
     */
    public Mapminecraft(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(RegisterPayloadHandlersEvent.class, Mapminecraft::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The version string "1" labels this channel's payload set.
        PayloadRegistrar registrar = event.registrar("1");
        // Map rows and settings results travel from server to client, and settings updates travel
        // from client to server. Each payload pairs its type, its stream codec and its handler.
        registrar.playToClient(LiveMapDataPayload.TYPE, LiveMapDataPayload.STREAM_CODEC, LiveMapDataPayload::handle);
        registrar.playToClient(SettingsResultPayload.TYPE, SettingsResultPayload.STREAM_CODEC, SettingsResultPayload::handle);
        registrar.playToServer(UpdateSettingsPayload.TYPE, UpdateSettingsPayload.STREAM_CODEC, UpdateSettingsPayload::handle);
    }
}
