// Stand-in for Minecraft's Biome.
package net.minecraft.world.level.biome;

public class Biome {
    private final int grass, foliage, water;

    public Biome(int grass, int foliage, int water) { this.grass = grass; this.foliage = foliage; this.water = water; }

    /**
     * Ignores x and z, unlike Minecraft's grass color modifiers.
     */
    public int getGrassColor(double x, double z) { return grass; }
    public int getFoliageColor() { return foliage; }
    public int getWaterColor() { return water; }
}
