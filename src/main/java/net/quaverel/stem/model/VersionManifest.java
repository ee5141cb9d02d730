package net.quaverel.stem.model;

import java.util.List;

/**
 * Model for the Minecraft version manifest JSON, which lists every version id with the URL of its
 * version file.
 */
public class VersionManifest {
    public List<VersionEntry> versions;

    public static class VersionEntry {
        public String id;
        public String url;
    }
}
