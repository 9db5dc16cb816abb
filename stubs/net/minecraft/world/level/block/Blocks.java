// Stand-in for Minecraft's Blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public final class Blocks {
    public static final Block AIR = register("air", Properties.of().air());
    public static final Block STONE = register("stone", Properties.of());
    public static final Block DIRT = register("dirt", Properties.of());
    public static final Block GRASS_BLOCK = register("grass_block", Properties.of());
    public static final Block SAND = register("sand", Properties.of());
    /**
     * A plain block here, not Minecraft's liquid block.
     */
    public static final Block WATER = register("water", Properties.of());
    public static final Block OAK_LOG = register("oak_log", Properties.of());
    /**
     * A plain block too, unlike Minecraft's leaves block.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", Properties.of());

    private Blocks() {}

    private static Block register(String name, Properties properties) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), new Block(properties));
    }
}
