/*
 * Tests FixLevelValidator, which compares the profiles against each other. Here it reports as
 * extra the units that are lower in one profile and as missing the units that another profile has,
 * each tagged with the profile it is charged to.
 */
package com.zallador.validator.fix.level;

import static com.zallador.validator.Installation.featureUnits;
import static com.zallador.validator.Installation.line;
import static com.zallador.validator.Installation.unit;
import static com.zallador.validator.Installation.units;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zallador.validator.Installation;
import com.zallador.validator.common.P2InstallableUnit;
import com.zallador.validator.common.ValidatorStatus;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FixLevelValidatorTest {

    @Test
    void validateFixLevelReportsLowerBundleVersionsAndMissingFeaturePatches(@TempDir Path dir) throws Exception {
        // p2 moves org.bar up to 2.1.0 and keeps org.feat without its patch, while p1 keeps the
        // consistent fixture.
        Installation.consistent(dir).profile("p2",
                new String[] { line("repo1", "org.foo", "1.0.0"), line("repo1", "org.bar", "2.1.0") },
                unit("org.foo", "1.0.0"), unit("org.bar", "2.1.0"), featureUnits("org.feat", ""));

        ValidatorStatus status = new FixLevelValidator(dir.toString(), "ts").validateFixLevel();

        assertFalse(status.isConsistent());
        assertEquals("Inconsistent profile names: [p1, p2]", status.getAdditionalStatusMessage());
        // p1's org.bar 2.0.0 is lower than p2's 2.1.0, so it is reported as extra and charged to
        // p1.
        assertEquals(Arrays.asList("org.bar=2.0.0"), units(status.getExtraIUs()));
        assertEquals("p1", status.getExtraIUs().get(0).getInstalledProfile());
        // p2 lacks the patch group that p1 has and the higher org.bar version, so both are charged
        // to p2, with the patch listed first.
        assertEquals(Arrays.asList("org.feat.patch.feature.group=1.0.0", "org.bar=2.1.0"),
                units(status.getMissingIUs()));
        assertEquals(Arrays.asList("p2", "p2"), status.getMissingIUs().stream()
                .map(P2InstallableUnit::getInstalledProfile).collect(Collectors.toList()));
    }

    @Test
    void validateFixLevelChecksTheOtherProfilesWhenAnEntryIsNoProfile(@TempDir Path dir) throws Exception {
        Installation.consistent(dir).profile("p2",
                new String[] { line("repo1", "org.foo", "1.0.0"), line("repo1", "org.bar", "2.0.0") },
                unit("org.foo", "1.0.0"), unit("org.bar", "2.0.0"), featureUnits("org.feat", ""));
        // A plain file inside profiles sits beside the profile folders, and the validator must
        // still check p1 and p2.
        Installation.write(dir.resolve("profiles/notes.txt"), "");

        ValidatorStatus status = new FixLevelValidator(dir.toString(), "ts").validateFixLevel();

        assertFalse(status.isConsistent());
        // The bundles now match, so the patch group that p2 lacks is the only finding.
        assertEquals(Arrays.asList("org.feat.patch.feature.group=1.0.0"), units(status.getMissingIUs()));
        // Only the bundle and the feature reads of notes.txt fail; the patch check of the profiles does not.
        assertEquals(2, status.getTraceMessages().size());
    }
}
