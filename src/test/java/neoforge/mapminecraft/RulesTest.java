package neoforge.mapminecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;

import io.netty.buffer.Unpooled;
import neoforge.mapminecraft.map.LiveMapData;
import neoforge.mapminecraft.map.LiveMapSettings;
import neoforge.mapminecraft.map.MapDisplay;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** Rules of the map's builder and wire form, settings clamping and codec, display normalising. */
class RulesTest {
    static FriendlyByteBuf buffer() { return new FriendlyByteBuf(Unpooled.buffer()); }

    @Test void mapBuilderCopiesColumnsKeepsUnchangedOnesAndRoundTrips() {
        int[] blocks = {0, 7, 7, 0};
        LiveMapData.Builder builder = new LiveMapData.Builder(2, 2, 4, -8).setColumn(0, 70, blocks, 1, 2, 3);
        blocks[1] = 9;
        LiveMapData first = builder.setColumn(3, 71, blocks, 4, 5, 6).build();
        assertEquals(List.of(7, 9, 0, 0), List.of(first.voxel(0, 0, 1), first.voxel(1, 1, 1), first.voxel(1, 0, 1), first.voxel(0, 0, 4)));
        assertEquals(LiveMapData.maximumBytes(2, 2, 4) - 2 * (4 * 4 + 48), first.bytes());
        LiveMapData second = new LiveMapData.Builder(first).setColumn(3, 71, new int[4], 4, 5, 6).build();
        assertEquals(List.of(7, 0, 9), List.of(second.voxel(0, 0, 1), second.voxel(1, 1, 1), first.voxel(1, 1, 1)));
        HostTest.assertSameMap(first, new LiveMapData.Builder(2, 2, 4, -8).putRow(1, first.row(1)).putRow(0, first.row(0)).build());
        FriendlyByteBuf buf = buffer();
        LiveMapData.write(buf, first);
        HostTest.assertSameMap(first, LiveMapData.read(buf));
    }

    @Test void mapWireFormRefusesOversizedMapsAndRunsOutsideTheBand() {
        FriendlyByteBuf wide = buffer().writeVarInt(257).writeVarInt(1).writeVarInt(1).writeVarInt(0);
        assertThrows(IllegalArgumentException.class, () -> LiveMapData.read(wide));
        FriendlyByteBuf run = buffer().writeVarInt(1).writeVarInt(1).writeVarInt(4).writeVarInt(0).writeVarInt(60);
        run.writeInt(0); run.writeInt(0); run.writeInt(0);
        run.writeVarInt(1).writeVarInt(5);
        assertThrows(IllegalArgumentException.class, () -> LiveMapData.read(run));
    }

    @Test void settingsAreClampedAndSurviveTheirCodec() {
        assertEquals(new LiveMapSettings(128, true, 29_999_984, -29_999_984, true, 4, 20), new LiveMapSettings(500, true, 40_000_000, -40_000_000, true, 9, 1).sanitized());
        assertEquals(8, LiveMapSettings.DEFAULT.withRadius(2).sanitized().radius());
        LiveMapSettings settings = new LiveMapSettings(40, true, -5, 7, true, 2, 900);
        assertEquals(settings, LiveMapSettings.CODEC.parse(NbtOps.INSTANCE, LiveMapSettings.CODEC.encodeStart(NbtOps.INSTANCE, settings).result().orElseThrow()).result().orElseThrow());
        assertTrue(LiveMapSettings.CODEC.parse(NbtOps.INSTANCE, new CompoundTag()).result().isEmpty());
    }

    @Test void displayNormalisesAndItsTagTruncatesWhereTheWireRefuses() {
        List<MapDisplay.Point> points = IntStream.range(0, 20).mapToObj(i -> new MapDisplay.Point(i == 0 ? " §\u0007 " : "P" + i, BlockPos.of(0), i)).toList();
        MapDisplay display = new MapDisplay(true, false, List.of("stone", "minecraft:stone", "Bad Id", "x".repeat(129)), points);
        assertEquals(List.of("minecraft:stone"), display.hiddenBlocks());
        assertEquals(List.of(16, "P1"), List.of(display.points().size(), display.points().get(0).name()));
        assertEquals("ab".repeat(16), new MapDisplay.Point(" a§b\u0001" + "ab".repeat(20), new BlockPos(40_000_000, 5000, 0), 0xFF123456).name());
        assertEquals(new BlockPos(29_999_871, 2047, 0), new MapDisplay.Point("a", new BlockPos(40_000_000, 5000, 0), 0).pos());
        ListTag ids = new ListTag();
        IntStream.range(0, 40).forEach(i -> ids.add(StringTag.valueOf("block_" + i)));
        CompoundTag tag = display.save();
        tag.put("HiddenBlocks", ids);
        assertEquals(32, MapDisplay.load(tag).hiddenBlocks().size());
        FriendlyByteBuf tooMany = buffer().writeVarInt(0).writeVarInt(0).writeVarInt(33);
        assertEquals(display, MapDisplay.load(display.save()));
        assertThrows(IllegalArgumentException.class, () -> MapDisplay.read(tooMany));
    }
}
