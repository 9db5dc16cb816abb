// Stand-in for NeoForge's PacketDistributor.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player.connection == null) return;
        send(player.connection, payload, true);
        for (CustomPacketPayload more : payloads) send(player.connection, more, true);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Connection connection = Minecraft.getInstance().getConnection();
        send(connection, payload, false);
        for (CustomPacketPayload more : payloads) send(connection, more, false);
    }

    private static void send(Connection connection, CustomPacketPayload payload, boolean toClient) {
        PayloadRegistrar.Channel<?> channel = PayloadRegistrar.CHANNELS.get(payload.type().id());
        if (channel == null || channel.toClient() != toClient) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for this side");
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        channel.encode(buffer, payload);
        // Instead of writing a real network packet as NeoForge does, this stub gives the
        // connection a callback that decodes the buffer and calls the registered handler with the
        // receiving side's player.
        connection.send(() -> channel.receive(buffer, toClient ? connection.getClient().player : connection.getPlayer()));
    }
}
