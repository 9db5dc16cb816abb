/*
 * Carries a client's edit of one projector's settings and display to the server and answers it
 * there. write and read move the fields in one fixed order, and STREAM_CODEC wraps that pair for
 * the network. handle defers the work to the main thread, lets SettingsService.apply decide the
 * outcome, and sends its reply back to the sending player.
 */
package neoforge.mapminecraft.net;

import neoforge.mapminecraft.map.LiveMapSettings;
import neoforge.mapminecraft.map.MapDisplay;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A settings edit from the client, made against expectedRevision; refresh asks for a full rescan.
 */
public record UpdateSettingsPayload(ResourceLocation dimension, BlockPos pos, long expectedRevision,
                                    LiveMapSettings settings, MapDisplay display, boolean refresh)
        implements CustomPacketPayload {
    public static final Type<UpdateSettingsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mapminecraft", "update_settings"));

    /**
     * StreamCodec.of takes the encoder as (buffer, value), so the lambda swaps write's argument
     * order; read already has the decoder's shape.
     */
    public static final StreamCodec<FriendlyByteBuf, UpdateSettingsPayload> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> write(msg, buf), UpdateSettingsPayload::read);

    @Override
    public Type<UpdateSettingsPayload> type() {
        return TYPE;
    }

    public static void write(UpdateSettingsPayload msg, FriendlyByteBuf buf) {
        buf.writeResourceLocation(msg.dimension);
        buf.writeBlockPos(msg.pos);
        buf.writeLong(msg.expectedRevision);
        LiveMapSettings.write(buf, msg.settings);
        MapDisplay.write(buf, msg.display);
        buf.writeBoolean(msg.refresh);
    }

    /**
     * Java evaluates constructor arguments left to right, so the reads follow write's order
     * exactly; reordering either side would misread every later field.
     */
    public static UpdateSettingsPayload read(FriendlyByteBuf buf) {
        return new UpdateSettingsPayload(buf.readResourceLocation(), buf.readBlockPos(), buf.readLong(),
                LiveMapSettings.read(buf), MapDisplay.read(buf), buf.readBoolean());
    }

    /** The sender always gets the result, with the block's current state. */
    public static void handle(UpdateSettingsPayload msg, IPayloadContext ctx) {
        // enqueueWork runs the lambda on the game's main thread, where the level may be read and
        // changed.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player)
                PacketDistributor.sendToPlayer(player, SettingsService.apply(player, msg));
        });
    }
}
