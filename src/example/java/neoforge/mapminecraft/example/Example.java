package neoforge.mapminecraft.example;

import java.nio.file.Files;
import java.util.Map;

import neoforge.mapminecraft.Mapminecraft;
import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.map.LiveMapData;
import neoforge.mapminecraft.map.LiveMapSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Does the host's part: loads the mod in the stand-in server, makes a small world of hills, water and trees,
 * joins a player with a client, places a projector and prints the map that the client received.
 */
public final class Example {
    private static final Map<String, Character> SHOWN = Map.of("grass_block", '"', "sand", '.', "water", '~', "oak_leaves", '*',
            "oak_log", '|', "stone", '#', "dirt", ':', "projector", 'P');

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("mapminecraft"));
        ServerLevel level = server.overworld();
        for (int x = -24; x < 24; x++) {
            for (int z = -24; z < 24; z++) {
                int top = 63 + (int) Math.round(4 * Math.sin(x / 5.0) + 3 * Math.cos(z / 4.0));
                for (int y = 50; y <= Math.max(top, 62); y++) {
                    Block block = y > top ? Blocks.WATER : y == top ? top < 63 ? Blocks.SAND : Blocks.GRASS_BLOCK : y > top - 3 ? Blocks.DIRT : Blocks.STONE;
                    level.setBlockAndUpdate(new BlockPos(x, y, z), block.defaultBlockState());
                }
                if (top > 64 && Math.floorMod(x * 7 + z * 13, 31) == 0) {
                    for (int y = top + 1; y < top + 4; y++) level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.OAK_LOG.defaultBlockState());
                    for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                        if (dx != 0 || dz != 0) level.setBlockAndUpdate(new BlockPos(x + dx, top + 3, z + dz), Blocks.OAK_LEAVES.defaultBlockState());
                    level.setBlockAndUpdate(new BlockPos(x, top + 4, z), Blocks.OAK_LEAVES.defaultBlockState());
                }
            }
        }
        server.placeNewPlayer(0.5, 72, 0.5, true);
        BlockPos at = new BlockPos(0, 72, 0);
        level.setBlockAndUpdate(at, Mapminecraft.PROJECTOR.get().defaultBlockState());
        ((LiveMapBlockEntity) level.getBlockEntity(at)).applySettings(LiveMapSettings.DEFAULT.withRadius(16));
        Minecraft client = Minecraft.getInstance();
        boolean received = server.tickUntil(() -> client.level.getBlockEntity(at) instanceof LiveMapBlockEntity copy && copy.getData().width() == 32, 2000);
        LiveMapData map = ((LiveMapBlockEntity) client.level.getBlockEntity(at)).getData();
        System.out.println(received ? "The client's map, top block of each column (north up):" : "The client received no map");
        for (int z = 0; z < map.height(); z++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < map.width(); x++) {
                int dy = map.band() - 1;
                while (dy > 0 && map.voxel(x, z, dy) == 0) dy--;
                String name = BuiltInRegistries.BLOCK.getKey(Block.BLOCK_STATE_REGISTRY.get(map.voxel(x, z, dy)).getBlock()).getPath();
                row.append(SHOWN.getOrDefault(name, ' '));
            }
            System.out.println(row);
        }
        server.stopServer();
    }
}
