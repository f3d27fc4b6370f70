// Stand-in for Minecraft's CompoundTag: named NBT values in insertion order; toString gives SNBT.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundTag implements Tag {
    /**
     * Keeps insertion order for keySet and toString; the game's compound uses a HashMap with no
     * set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /**
     * Stores a null tag as given, whereas the game's put throws IllegalArgumentException for a
     * null value.
     */
    public Tag put(String key, Tag t) { return tags.put(key, t); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putShort(String key, short v) { tags.put(key, new ShortTag(v)); }
    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Set<String> keySet() { return tags.keySet(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Optional<String> getString(String key) { return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty(); }
    public Optional<CompoundTag> getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public String getStringOr(String key, String def) { return getString(key).orElse(def); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            b.append(e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : new StringTag(e.getKey()).toString()).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
}
