// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
    public final List<Component> messages = new ArrayList<>();
    private final Abilities abilities = new Abilities();
    private ItemStack mainHand = ItemStack.EMPTY;

    protected Player(Level level) { super(level); }

    public Abilities getAbilities() { return abilities; }
    public boolean isSpectator() { return false; }
    /**
     * Fixed at 4.5 instead of read from the player's attribute, so creative reach is not added.
     */
    public double blockInteractionRange() { return 4.5; }
    /**
     * Stores the message on the player instead of sending it to the client.
     */
    public void displayClientMessage(Component message, boolean actionBar) { messages.add(message); }
    /** The stand-in's players hold items in the main hand only. */
    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : ItemStack.EMPTY; }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { if (hand == InteractionHand.MAIN_HAND) mainHand = stack; }

    /** The game's order: the right-click event, then the item's first use, then the block's use. */
    public InteractionResult useItemOn(BlockPos pos, InteractionHand hand) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(this, hand, pos, hit);
        if (event.isCanceled()) return InteractionResult.FAIL;
        ItemStack stack = getItemInHand(hand);
        if (event.getUseItem() != TriState.FALSE) {
            InteractionResult first = stack.getItem().onItemUseFirst(stack, new UseOnContext(this, hand, hit));
            if (first != InteractionResult.PASS) return first;
        }
        // The game also tries the block's use with the held item before this and the item's own
        // use after, and skips the block when sneaking with items; this stub does none of these.
        return event.getUseBlock() != TriState.FALSE ? level().getBlockState(pos).useWithoutItem(level(), this, hit) : InteractionResult.PASS;
    }
}
