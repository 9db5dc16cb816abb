/*
 * Rebuilds one map snapshot from row payloads received in order. The first payload must be row 0
 * of a snapshot with non-zero height, and it fixes the revision, block and centre positions,
 * dimension, height, width, band and floor that every later payload must repeat. Since next starts
 * at 0, that first payload must also be passed to accept. accept returns null until the last row
 * arrives and then the built data.
 */
package neoforge.mapminecraft.net;

import neoforge.mapminecraft.map.LiveMapData;

/** Assembles one map snapshot from its row fragments, checking that they belong together. */
public final class SnapshotAssembly {
    private final LiveMapDataPayload first;
    private final LiveMapData.Builder builder;
    /**
     * Index of the next row expected; any gap, repeat or mismatch throws.
     */
    private int next;

    public SnapshotAssembly(LiveMapDataPayload first) {
        if (first.row() != 0 || first.height() == 0)
            throw new IllegalArgumentException("Missing first row");
        this.first = first;
        LiveMapData data = first.data();
        builder = new LiveMapData.Builder(data.width(), first.height(), data.band(), data.floor());
    }

    public long bytes() {
        return builder.bytes();
    }

    public LiveMapData accept(LiveMapDataPayload payload) {
        LiveMapData data = payload.data();
        if (payload.revision() != first.revision()
                || payload.row() != next
                || payload.height() != first.height()
                || !payload.pos().equals(first.pos())
                || !payload.center().equals(first.center())
                || !payload.dimension().equals(first.dimension())
                || data.width() != first.data().width()
                || data.band() != first.data().band()
                || data.floor() != first.data().floor()) {
            throw new IllegalArgumentException("Out-of-order snapshot fragment");
        }
        builder.putRow(next++, data);
        // For example, with height 3 rows 0, 1 and 2 raise next to 3, and only then is the
        // snapshot built.
        return next == first.height() ? builder.build() : null;
    }
}
