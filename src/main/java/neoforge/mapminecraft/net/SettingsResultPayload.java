/*
 * Server-to-client reply to a settings update, carrying the block's dimension and position, the
 * settings revision, a status code and the block's settings and display after the attempt. write
 * and read handle the fields in the same order, and read rejects any status outside the
 * SettingsService range before decoding the rest. handle does not act on the network thread; it
 * queues the message for LiveMapClient.handleSettings through the payload context.
 */
package neoforge.mapminecraft.net;

import neoforge.mapminecraft.client.LiveMapClient;
import neoforge.mapminecraft.map.LiveMapSettings;
import neoforge.mapminecraft.map.MapDisplay;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SettingsResultPayload(ResourceLocation dimension, BlockPos pos, long revision,
                                    int status, LiveMapSettings settings, MapDisplay display)
        implements CustomPacketPayload {
    public static final Type<SettingsResultPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mapminecraft", "settings_result"));

    /**
     * The lambda swaps the argument order because write takes the message first and the buffer
     * second.
     */
    public static final StreamCodec<FriendlyByteBuf, SettingsResultPayload> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> write(msg, buf), SettingsResultPayload::read);

    @Override
    public Type<SettingsResultPayload> type() {
        return TYPE;
    }

    public static void write(SettingsResultPayload msg, FriendlyByteBuf buf) {
        buf.writeResourceLocation(msg.dimension);
        buf.writeBlockPos(msg.pos);
        buf.writeLong(msg.revision);
        // Status codes are small, so a varint keeps them to one byte.
        buf.writeVarInt(msg.status);
        LiveMapSettings.write(buf, msg.settings);
        MapDisplay.write(buf, msg.display);
    }

    public static SettingsResultPayload read(FriendlyByteBuf buf) {
        ResourceLocation dimension = buf.readResourceLocation();
        BlockPos pos = buf.readBlockPos();
        long revision = buf.readLong();
        int status = buf.readVarInt();
        // The status must be one of the SettingsService codes, OK through MISSING. Any other value
        // fails decoding.
        if (status < SettingsService.OK || status > SettingsService.MISSING)
            throw new IllegalArgumentException("Invalid settings result");
        // Settings and display are decoded only after the status check, in the order write emits
        // them.
        return new SettingsResultPayload(dimension, pos, revision, status,
                LiveMapSettings.read(buf), MapDisplay.read(buf));
    }

    public static void handle(SettingsResultPayload msg, IPayloadContext ctx) {
        // enqueueWork defers the client update to the main thread instead of running it where the
        // packet was decoded.
        ctx.enqueueWork(() -> LiveMapClient.handleSettings(msg));
    }
}
