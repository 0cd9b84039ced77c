// Plain stand-in of the game server's API, not the server: asset names to indices, in the order first loaded.
package com.hypixel.hytale.assetstore;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AssetMap {
    private final Map<String, Integer> indices = new ConcurrentHashMap<>();
    private final Map<String, String> parents = new ConcurrentHashMap<>();

    /** A name loaded again keeps its index. */
    public synchronized void add(String name, String parent) {
        indices.putIfAbsent(name, indices.size());
        if (parent != null) parents.put(name, parent);
    }

    /** -1 for an unknown name. */
    public int getIndex(String name) { return indices.getOrDefault(name, -1); }

    /** The assets whose Parent is this name. */
    public Set<String> getChildren(String name) {
        Set<String> children = new HashSet<>();
        parents.forEach((child, parent) -> { if (parent.equals(name)) children.add(child); });
        return children;
    }
}
