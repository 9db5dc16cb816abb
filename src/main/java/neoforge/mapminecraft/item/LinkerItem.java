package neoforge.mapminecraft.item;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.net.InteractionAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Links projectors: a click selects a master, a click on another projector toggles its link on the
 * master, and a sneaking click clears the master's links (or, on another projector, selects it instead).
 * It acts before the block's own use, so a click on a projector does not open its settings.
 */
public class LinkerItem extends Item {
    private static final Map<ServerPlayer, BlockPos> MASTERS = new WeakHashMap<>();

    public LinkerItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        BlockPos pos = context.getClickedPos();
        if (!(context.getLevel().getBlockEntity(pos) instanceof LiveMapBlockEntity)) return InteractionResult.PASS;
        if (!(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        if (!InteractionAccess.canUseLinker(player, pos, context.getHand())) return InteractionResult.FAIL;
        BlockPos master = MASTERS.get(player);
        boolean sneaking = player.isShiftKeyDown();
        if (master == null || !(player.level().getBlockEntity(master) instanceof LiveMapBlockEntity selected) || sneaking && !master.equals(pos)) {
            MASTERS.put(player, pos.immutable());
            tell(player, "selected");
        } else if (sneaking) {
            selected.clearLinks();
            tell(player, "cleared");
        } else {
            tell(player, selected.toggleLink(pos).name().toLowerCase(Locale.ROOT));
        }
        return InteractionResult.SUCCESS;
    }

    private static void tell(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable("message.mapminecraft.linker." + key), true);
    }
}
