/*
 * Builds a 48 by 48 patch of terrain around the origin, then places a player and a radius-24
 * projector above it. It waits until the client's copy of the projector holds a full 48-wide map
 * and prints that map one character per column, row by row along z.
 */
package neoforge.mapminecraft.example;

import java.nio.file.Files;

import neoforge.mapminecraft.Mapminecraft;
import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.map.LiveMapData;
import neoforge.mapminecraft.map.LiveMapSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The host's part: a small world of hills, water and trees, a player with a client, a projector, and the map the client got. */
public final class Example {
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("mapminecraft"));
        ServerLevel level = server.overworld();
        for (int x = -24; x < 24; x++) for (int z = -24; z < 24; z++) {
            // The surface is 63 plus a value between -7 and 7. At x=0, z=0, top is 63 + round(0 +
            // 3) = 66, and floorMod(0, 31) = 0 with 66 > 64 adds a four-block tree.
            int top = 63 + (int) Math.round(4 * Math.sin(x / 5.0) + 3 * Math.cos(z / 4.0)), tree = Math.floorMod(x * 7 + z * 13, 31) == 0 && top > 64 ? 4 : 0;
            // Filling up to at least 62 means ground below sea level is covered with water up to
            // 62.
            for (int y = 50; y <= Math.max(top + tree, 62); y++) {
                // Above the surface, cells below 63 are water, and anything higher is trunk with
                // leaves at top + 4. The surface itself is sand below 63 and grass otherwise, over
                // two dirt layers and then stone.
                Block block = y > top ? y < 63 ? Blocks.WATER : y == top + 4 ? Blocks.OAK_LEAVES : Blocks.OAK_LOG : y < top - 2 ? Blocks.STONE : y < top ? Blocks.DIRT : top < 63 ? Blocks.SAND : Blocks.GRASS_BLOCK;
                level.setBlockAndUpdate(new BlockPos(x, y, z), block.defaultBlockState());
            }
        }
        server.placeNewPlayer(0.5, 72, 0.5, true);
        BlockPos at = new BlockPos(0, 72, 0);
        level.setBlockAndUpdate(at, Mapminecraft.PROJECTOR.get().defaultBlockState());
        ((LiveMapBlockEntity) level.getBlockEntity(at)).applySettings(LiveMapSettings.DEFAULT.withRadius(24));
        Minecraft client = Minecraft.getInstance();
        // Radius 24 gives a 48-wide map, so this waits for the complete snapshot, not for the
        // first copy of the block entity.
        boolean received = server.tickUntil(() -> client.level.getBlockEntity(at) instanceof LiveMapBlockEntity copy && copy.getData().width() == 48, 3000);
        System.out.println(received ? "The client's map, top block of each column:" : "The client received no map");
        LiveMapData map = ((LiveMapBlockEntity) client.level.getBlockEntity(at)).getData();
        String shown = " #:\".~|*P"; // by block id: air, stone, dirt, grass, sand, water, log, leaves, projector
        for (int z = 0; z < map.height(); z++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < map.width(); x++) {
                int dy = map.band() - 1;
                while (dy > 0 && map.voxel(x, z, dy) == 0) dy--;
                // Ids beyond the table's end print as its last character.
                row.append(shown.charAt(Math.min(map.voxel(x, z, dy), shown.length() - 1)));
            }
            System.out.println(row);
        }
        server.stopServer();
    }
}
