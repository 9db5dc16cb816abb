// Stand-in for Minecraft's ListTag.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public final class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    /**
     * A tag of the wrong type gives false here; Minecraft's ListTag throws
     * UnsupportedOperationException.
     */
    public boolean add(Tag tag) {
        if (!list.isEmpty() && list.get(0).getId() != tag.getId()) return false;
        return list.add(tag);
    }

    public int size() { return list.size(); }
    public String getString(int index) { return index >= 0 && index < list.size() && list.get(index) instanceof StringTag s ? s.getAsString() : ""; }
    public CompoundTag getCompound(int index) { return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag(); }
    public byte getElementType() { return list.isEmpty() ? 0 : list.get(0).getId(); }
    public byte getId() { return TAG_LIST; }

    public ListTag copy() {
        ListTag copy = new ListTag();
        list.forEach(tag -> copy.add(tag.copy()));
        return copy;
    }
}
