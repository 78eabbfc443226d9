// Stand-in for Bukkit's MemorySection: a map read by dotted paths, falling back to defaults.
package org.bukkit.configuration;

import java.util.*;

public class MemorySection {

    protected final Map<?, ?> map;
    protected final MemorySection defaults;

    public MemorySection(Map<?, ?> map, MemorySection defaults) {
        this.map = map;
        this.defaults = defaults;
    }

    public Object get(String path) {
        Object o = map;
        for(String k : path.split("\\."))
            o = o instanceof Map<?, ?> m ? m.get(k) : null;
        if(o == null && defaults != null)
            return defaults.get(path);
        // Nested maps become sections without defaults, so reads through them never fall back;
        // Bukkit sections still consult the root's defaults.
        return o instanceof Map<?, ?> m ? new MemorySection(m, null) : o;
    }

    public String getString(String path) {
        return Objects.toString(get(path), null);
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public int getInt(String path) {
        return get(path) instanceof Number n ? n.intValue() : 0;
    }

    // Only this level's keys: PluginNet never asks for deep ones.
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for(Object k : map.keySet())
            keys.add(String.valueOf(k));
        return keys;
    }

    public MemorySection getDefaults() {
        return defaults;
    }
}
