/*
 * Checks that VersionUtil.compareVersions ranks every pair of the listed ids in the same order as
 * their list positions, with each id also compared against itself.
 */
package net.quaverel.stem.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class VersionUtilTest {

    @Test
    void versionsOrderBySnapshotPreRcReleaseAndPatchWithOldIdsFirst() {
        List<String> ordered = List.of("1.21.11", "26.1-snapshot-1", "26.1-snapshot-2", "26.1-snapshot-10",
            "26.1-pre-1", "26.1-rc-1", "26.1", "26.1.1", "26.2-snapshot-1");
        for (int i = 0; i < ordered.size(); i++) {
            for (int j = 0; j < ordered.size(); j++) {
                // Only signs are compared, so any magnitude passes, and i == j demands zero;
                // snapshot-2 before snapshot-10 requires numeric rather than text ordering.
                assertEquals(Integer.signum(Integer.compare(i, j)),
                    Integer.signum(VersionUtil.compareVersions(ordered.get(i), ordered.get(j))),
                    ordered.get(i) + " against " + ordered.get(j));
            }
        }
    }
}
