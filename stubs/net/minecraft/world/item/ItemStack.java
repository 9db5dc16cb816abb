// Stand-in for Minecraft's ItemStack.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(new Item(new Item.Properties()));
    private final Item item;

    public ItemStack(Item item) { this.item = item; }

    public Item getItem() { return item; }
    /**
     * Only EMPTY itself counts as empty; Minecraft also checks the count and an air item.
     */
    public boolean isEmpty() { return this == EMPTY; }
}
