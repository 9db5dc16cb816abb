// Stand-in for Minecraft's Connection.
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

public class Connection {
    private final ServerPlayer player;
    private final Minecraft client;
    private final Deque<Runnable> queue = new ArrayDeque<>();

    public Connection(ServerPlayer player, Minecraft client) { this.player = player; this.client = client; }

    public ServerPlayer getPlayer() { return player; }
    public Minecraft getClient() { return client; }

    /** Queues what the other end does on receipt; the host runs it when it flushes the wire after a tick. */
    public void send(Runnable receipt) { if (!player.hasDisconnected()) queue.add(receipt); }

    public void flush() { for (Runnable receipt; (receipt = queue.poll()) != null; ) receipt.run(); }
}
