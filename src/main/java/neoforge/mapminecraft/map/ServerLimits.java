/*
 * Reads projector limits from a properties file and publishes them as one immutable Policy through
 * get. When the file does not exist, load writes the default settings to it; then from clamps each
 * setting into its range and converts MiB, KiB, milliseconds and seconds into bytes, nanoseconds
 * and ticks. An I/O or runtime failure anywhere in load leaves DEFAULT in place and logs a
 * warning.
 */
package neoforge.mapminecraft.map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/** Server-owned work and memory limits for projectors. */
public final class ServerLimits {
    /**
     * All values are in derived units: bytes, nanoseconds per tick and ticks, not the MiB, KiB,
     * milliseconds and seconds of the file.
     */
    public record Policy(int maxRadius, int maxProjectors, long snapshotBytes, int columnsPerTick,
                         long scanNanos, int verificationTicks, int maxTransfers,
                         int networkBytesPerTick, int networkBytesPerPlayer,
                         long transferBytes, long clientSnapshotBytes) {}

    /**
     * Equals what from gives for the written defaults, e.g. 256L << 20 is 256 MiB, 2 << 20 is 2048
     * KiB and 300 ticks is 15 seconds at 20 ticks per second.
     */
    public static final Policy DEFAULT = new Policy(128, 64, 256L << 20, 4096,
            4_000_000L, 300, 128, 2 << 20, 512 << 10, 128L << 20, 128L << 20);
    private static Policy current = DEFAULT;

    public static Policy get() { return current; }
    private ServerLimits() {}

    public static void load(Path file) {
        Properties values = new Properties();
        try {
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) { values.load(in); }
            } else {
                values.setProperty("maxRadius", "128");
                values.setProperty("maxProjectors", "64");
                values.setProperty("snapshotMiB", "256");
                values.setProperty("columnsPerTick", "4096");
                values.setProperty("scanMilliseconds", "4");
                values.setProperty("verificationSeconds", "15");
                values.setProperty("maxTransfers", "128");
                values.setProperty("networkKiBPerTick", "2048");
                values.setProperty("networkKiBPerPlayer", "512");
                values.setProperty("transferMiB", "128");
                values.setProperty("clientSnapshotMiB", "128");
                // The config directory is created first so that the new file can be written even
                // when the folder does not exist yet.
                Files.createDirectories(file.getParent());
                try (OutputStream out = Files.newOutputStream(file)) {
                    values.store(out, "MapMinecraft server limits. Restart the server after editing.");
                }
            }
            // current is replaced as a whole, so a caller that read a Policy earlier keeps a
            // consistent set of values.
            current = from(values);
        } catch (IOException | RuntimeException failure) {
            current = DEFAULT;
            LoggerFactory.getLogger(ServerLimits.class)
                    .warn("Cannot load projector limits from {}; using defaults", file, failure);
        }
    }

    /**
     * Each setting is clamped to its min and max, e.g. maxRadius=500 gives 128 and snapshotMiB=10
     * gives 72 MiB. MiB values are cast to long before shifting because 4096 << 20 overflows int;
     * KiB values stay int since 65536 << 10 fits.
     */
    public static Policy from(Properties p) {
        return new Policy(number(p, "maxRadius", 128, 8, 128),
                number(p, "maxProjectors", 64, 1, 4096),
                (long) number(p, "snapshotMiB", 256, 72, 4096) << 20,
                number(p, "columnsPerTick", 4096, 64, 65536),
                number(p, "scanMilliseconds", 4, 1, 40) * 1_000_000L,
                number(p, "verificationSeconds", 15, 3, 300) * 20,
                number(p, "maxTransfers", 128, 1, 4096),
                number(p, "networkKiBPerTick", 2048, 512, 65536) << 10,
                number(p, "networkKiBPerPlayer", 512, 512, 8192) << 10,
                (long) number(p, "transferMiB", 128, 72, 4096) << 20,
                (long) number(p, "clientSnapshotMiB", 128, 72, 4096) << 20);
    }

    /**
     * A missing key parses the fallback text. A non-numeric value, or one beyond int range such as
     * 99999999999, gives the fallback rather than the max. A number out of range is clamped, e.g.
     * -5 for maxProjectors gives 1.
     */
    private static int number(Properties p, String key, int fallback, int min, int max) {
        try { return Math.max(min, Math.min(max, Integer.parseInt(p.getProperty(key, fallback + "").trim()))); }
        catch (NumberFormatException invalid) { return fallback; }
    }
}
