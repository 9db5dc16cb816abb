package neoforge.mapminecraft.map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

/**
 * A projector's settings: the scan radius and optional target centre, the redstone output and its
 * detect mode (0 living, 1 players, 2 monsters, 3 animals, 4 items), and the verification interval in ticks.
 */
public record LiveMapSettings(int radius, boolean useTarget, int targetX, int targetZ, boolean redstone, int detectMode, int interval) {
    public static final LiveMapSettings DEFAULT = new LiveMapSettings(64, false, 0, 0, false, 0, 600);
    /** The default world border is 29,999,984 blocks from the centre. */
    private static final int BORDER = 29_999_984;
    public static final Codec<LiveMapSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("radius").forGetter(LiveMapSettings::radius),
            Codec.BOOL.fieldOf("useTarget").forGetter(LiveMapSettings::useTarget),
            Codec.INT.fieldOf("targetX").forGetter(LiveMapSettings::targetX),
            Codec.INT.fieldOf("targetZ").forGetter(LiveMapSettings::targetZ),
            Codec.BOOL.fieldOf("redstone").forGetter(LiveMapSettings::redstone),
            Codec.INT.fieldOf("detectMode").forGetter(LiveMapSettings::detectMode),
            Codec.INT.fieldOf("interval").forGetter(LiveMapSettings::interval)).apply(instance, LiveMapSettings::new));

    public LiveMapSettings withRadius(int value) { return new LiveMapSettings(value, useTarget, targetX, targetZ, redstone, detectMode, interval); }

    /** Radius 8..128 (ServerLimits' maxRadius range), targets inside the world border, detect mode 0..4, interval 20..72000 ticks. */
    public LiveMapSettings sanitized() {
        return new LiveMapSettings(Mth.clamp(radius, 8, 128), useTarget, Mth.clamp(targetX, -BORDER, BORDER), Mth.clamp(targetZ, -BORDER, BORDER),
                redstone, Mth.clamp(detectMode, 0, 4), Mth.clamp(interval, 20, 72000));
    }

    public static void write(FriendlyByteBuf buf, LiveMapSettings settings) {
        buf.writeVarInt(settings.radius); buf.writeBoolean(settings.useTarget); buf.writeInt(settings.targetX); buf.writeInt(settings.targetZ);
        buf.writeBoolean(settings.redstone); buf.writeVarInt(settings.detectMode); buf.writeVarInt(settings.interval);
    }

    /** Values from the wire are sanitized like every other input. */
    public static LiveMapSettings read(FriendlyByteBuf buf) {
        return new LiveMapSettings(buf.readVarInt(), buf.readBoolean(), buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt()).sanitized();
    }
}
