/*
 * Plain data holders that Gson fills field by field from a version JSON; a key missing from the
 * JSON leaves its field null or zero. Argument entries need ArgumentDeserializer because they come
 * as strings or objects, and its helpers let callers read value in either form.
 */
package net.quaverel.stem.model;

import java.util.List;
import java.util.Map;

/**
 * Model for Minecraft version manifest JSON files.
 */
public class MinecraftVersionInfo {
    public String id;
    public String type;
    public String releaseTime;
    public String time;
    public AssetIndexInfo assetIndex;
    public String assets;
    public int minimumLauncherVersion;
    public List<Library> libraries;
    public Map<String, DownloadInfo> downloads;
    public String mainClass;
    public String minecraftArguments;
    /**
     * Keyed by argument group; RunClientTask reads the "jvm" and "game" lists.
     */
    public Map<String, List<Argument>> arguments;

    public static class AssetIndexInfo {
        public String id;
        public String sha1;
        public int size;
        public int totalSize;
        public String url;
    }

    public static class DownloadInfo {
        public String sha1;
        public int size;
        public String url;
    }

    public static class Library {
        public String name;
        public List<Rule> rules;
        public Map<String, Artifact> downloads;
        public Map<String, String> natives;
        public ExtractInfo extract;

        /**
         * A null map and an empty map both give false.
         */
        public boolean isNative() {
            return natives != null && !natives.isEmpty();
        }
    }

    public static class Rule {
        public String action;
        public OSCondition os;
        public Map<String, Boolean> features;
    }

    public static class OSCondition {
        public String name;
        public String version;
        public String arch;
    }

    public static class Artifact {
        public String path;
        public String sha1;
        public int size;
        public String url;
    }

    public static class ExtractInfo {
        public List<String> exclude;
    }

    public static class Argument {
        public Object value; // Can be String or List<String>
        public List<String> values;
        public List<Rule> rules;

        /**
         * A plain string that has rules counts as not simple, since the rules still have to be
         * checked.
         */
        public boolean isSimpleString() {
            return value instanceof String && rules == null;
        }

        public String getStringValue() {
            if (value instanceof String) {
                return (String) value;
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        public List<String> getListValue() {
            if (value instanceof List) {
                return (List<String>) value;
            }
            if (values != null) {
                return values;
            }
            return null;
        }
    }
}
