package neoforge.mapminecraft.net;

import neoforge.mapminecraft.client.LiveMapClient;
import neoforge.mapminecraft.map.LiveMapData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One row of a map snapshot: height is the snapshot's row count and data the row alone. A zero-height
 * snapshot is an empty map sent as row 0 with empty data.
 */
public record LiveMapDataPayload(ResourceLocation dimension, BlockPos pos, BlockPos center, long revision,
                                 int height, int row, LiveMapData data) implements CustomPacketPayload {
    public static final Type<LiveMapDataPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mapminecraft", "live_map_data"));

    public static final StreamCodec<FriendlyByteBuf, LiveMapDataPayload> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> write(msg, buf), LiveMapDataPayload::read);

    @Override
    public Type<LiveMapDataPayload> type() {
        return TYPE;
    }

    public static void write(LiveMapDataPayload msg, FriendlyByteBuf buf) {
        buf.writeResourceLocation(msg.dimension);
        buf.writeBlockPos(msg.pos);
        buf.writeBlockPos(msg.center);
        buf.writeLong(msg.revision);
        buf.writeVarInt(msg.height);
        buf.writeVarInt(msg.row);
        LiveMapData.write(buf, msg.data);
    }

    public static LiveMapDataPayload read(FriendlyByteBuf buf) {
        ResourceLocation dimension = buf.readResourceLocation();
        BlockPos pos = buf.readBlockPos();
        BlockPos center = buf.readBlockPos();
        long revision = buf.readLong();
        int height = buf.readVarInt();
        int row = buf.readVarInt();
        LiveMapData data = LiveMapData.read(buf);
        // A row must lie inside a snapshot of at most 256 rows and hold exactly one row, or none for
        // an empty snapshot.
        if (height < 0 || height > 256 || row < 0 || row >= Math.max(1, height) || data.height() != Math.min(1, height))
            throw new IllegalArgumentException("Invalid map fragment");
        return new LiveMapDataPayload(dimension, pos, center, revision, height, row, data);
    }

    public static void handle(LiveMapDataPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> LiveMapClient.handleSnapshot(msg));
    }
}
