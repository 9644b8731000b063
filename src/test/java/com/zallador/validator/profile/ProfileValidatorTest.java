/*
 * Tests ProfileValidator on its own. Each profile's bundles.info is checked against its registry
 * unit list, with one status for each profile and no trace messages in either.
 */
package com.zallador.validator.profile;

import static com.zallador.validator.Installation.line;
import static com.zallador.validator.Installation.unit;
import static com.zallador.validator.Installation.units;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.validator.Installation;
import com.zallador.validator.common.ValidatorStatus;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileValidatorTest {

    @Test
    void validateProfilesAloneReportsExtraAndMissingBundles(@TempDir Path dir) throws Exception {
        // p2's bundles.info lists org.extra instead of org.bar, while its registry still names
        // org.bar, so org.extra is reported as extra and org.bar as missing. The feature units
        // dropped from the registry are not reported.
        Installation.consistent(dir).profile("p2",
                new String[] { line("repo1", "org.foo", "1.0.0"), line("repo1", "org.extra", "1.0.0") },
                unit("org.foo", "1.0.0"), unit("org.bar", "2.0.0"));

        List<ValidatorStatus> statuses = new ProfileValidator(dir.toString(), "ts").validateProfiles();

        assertEquals(2, statuses.size());
        for (ValidatorStatus status : statuses) {
            assertEquals(Arrays.asList(), status.getTraceMessages());
            // A status path ends with the profile folder name.
            if (status.getPath().endsWith("p1")) {
                assertTrue(status.isConsistent());
            } else {
                assertFalse(status.isConsistent());
                assertEquals(Arrays.asList("org.extra=1.0.0"), units(status.getExtraIUs()));
                assertEquals(Arrays.asList("org.bar=2.0.0"), units(status.getMissingIUs()));
            }
        }
    }
}
