package net.quaverel.stem.model;

import java.util.Map;

/**
 * Model for Minecraft asset index JSON.
 */
public class AssetIndex {
    /**
     * Keyed by asset name; each entry holds the content hash and the byte size.
     */
    public Map<String, AssetEntry> objects;

    public static class AssetEntry {
        public String hash;
        public int size;
    }
}
