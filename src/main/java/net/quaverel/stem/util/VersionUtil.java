package net.quaverel.stem.util;

import java.util.List;

public final class VersionUtil {

    private VersionUtil() {}

    /**
     * Suffix kinds in release order; an unknown kind sorts before all of them.
     */
    private static final List<String> SUFFIX_ORDER = List.of("snapshot", "pre", "rc");

    /**
     * Orders Minecraft version ids such as "26.1-snapshot-1" < "26.1-pre-1" < "26.1-rc-1" < "26.1"
     * < "26.1.1": dotted parts compare as numbers, and a suffixed id comes before its release.
     */
    public static int compareVersions(String a, String b) {
        String[] aParts = a.split("-", 2);
        String[] bParts = b.split("-", 2);

        String[] aNumbers = aParts[0].split("\\.");
        String[] bNumbers = bParts[0].split("\\.");
        for (int i = 0; i < Math.max(aNumbers.length, bNumbers.length); i++) {
            // A missing part counts as 0, so "26.1" equals "26.1.0".
            int cmp = Integer.compare(
                i < aNumbers.length ? leadingNumber(aNumbers[i]) : 0,
                i < bNumbers.length ? leadingNumber(bNumbers[i]) : 0);
            if (cmp != 0) return cmp;
        }

        boolean aRelease = aParts.length == 1;
        boolean bRelease = bParts.length == 1;
        if (aRelease || bRelease) {
            return Boolean.compare(aRelease, bRelease);
        }

        // "snapshot-2", "pre-1" or "rc1": the letters give the kind, the digits the number.
        int cmp = Integer.compare(SUFFIX_ORDER.indexOf(aParts[1].replaceAll("[^a-z]", "")),
            SUFFIX_ORDER.indexOf(bParts[1].replaceAll("[^a-z]", "")));
        if (cmp != 0) return cmp;
        return Integer.compare(leadingNumber(aParts[1].replaceAll("\\D", "")),
            leadingNumber(bParts[1].replaceAll("\\D", "")));
    }

    /**
     * The digits a part starts with, or 0 when it starts with none.
     */
    private static int leadingNumber(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
