// Stand-in for NeoForge's PayloadRegistrar.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public static final Map<ResourceLocation, Channel<?>> CHANNELS = new HashMap<>();

    /**
     * The version string is ignored here, while NeoForge records it to check that both sides of a
     * connection agree.
     */
    public PayloadRegistrar(String version) {}

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        CHANNELS.put(type.id(), new Channel<>(codec, handler, true));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        CHANNELS.put(type.id(), new Channel<>(codec, handler, false));
        return this;
    }

    public record Channel<T>(StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient) {
        @SuppressWarnings("unchecked")
        public void encode(FriendlyByteBuf buffer, CustomPacketPayload payload) { codec.encode(buffer, (T) payload); }

        public void receive(FriendlyByteBuf buffer, Player player) {
            T payload = codec.decode(buffer);
            int left = buffer.readableBytes();
            buffer.release();
            if (left > 0) throw new IllegalArgumentException(left + " bytes left after decoding " + payload);
            handler.handle(payload, new IPayloadContext() {
                public Player player() { return player; }
                // The task runs at once on the calling thread and a completed future is returned,
                // whereas NeoForge queues it for the main thread.
                public CompletableFuture<Void> enqueueWork(Runnable task) { task.run(); return CompletableFuture.completedFuture(null); }
            });
        }
    }
}
