package neoforge.mapminecraft;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.map.LiveMapSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class RedstoneTest extends HostTest {
    static final BlockPos AT = new BlockPos(0, 64, 0);

    void spawn(Entity entity, double x) { entity.setPos(x, 64, 2); level.addFreshEntity(entity); }
    void expect(LiveMapBlockEntity be, boolean redstone, int mode, int signal) {
        be.applySettings(new LiveMapSettings(8, false, 0, 0, redstone, mode, 600));
        tickUntil(() -> level.getSignal(AT, Direction.UP) == signal);
    }

    @Test void signalCountsTheDetectModesEntitiesWithinTheRadiusUpToFifteen() {
        LiveMapBlockEntity be = projector(AT, radius(8));
        for (int i = 0; i < 3; i++) spawn(new Monster(level) {}, i);
        spawn(new Animal(level) {}, 4);
        spawn(new ItemEntity(level, 0, 0, 0, ItemStack.EMPTY), 5);
        spawn(new Monster(level) {}, 30);
        expect(be, true, 2, 3);
        expect(be, true, 3, 1);
        expect(be, true, 4, 1);
        expect(be, true, 0, 4);
        for (int i = 0; i < 20; i++) spawn(new Monster(level) {}, -i / 4.0);
        expect(be, true, 2, 15);
        expect(be, false, 2, 0);
    }
}
