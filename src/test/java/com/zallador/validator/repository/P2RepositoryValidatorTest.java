/*
 * Tests P2RepositoryValidator, which compares a repository's plugin jars with the units listed in
 * its content.xml. A jar with no unit is reported as extra and a unit with no jar as missing, and
 * the matching also works through a unit's artifact id.
 */
package com.zallador.validator.repository;

import static com.zallador.validator.Installation.artifact;
import static com.zallador.validator.Installation.unit;
import static com.zallador.validator.Installation.units;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zallador.validator.Installation;
import com.zallador.validator.common.ValidatorStatus;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class P2RepositoryValidatorTest {

    @Test
    void validateRepositoriesReportsExtraJarsAndMissingUnitsAndMatchesByArtifactId(@TempDir Path dir)
            throws Exception {
        // The jars are org.foo, org.extra and org.art, and content.xml lists org.foo, org.gone and
        // org.art.iu, whose osgi.bundle artifact is org.art, so org.art counts as matched even
        // though the ids differ.
        Installation installation = new Installation(dir).bundle("repo1", "org.foo", "1.0.0").bundle("repo1", "org.extra", "1.0.0")
                .bundle("repo1", "org.art", "1.0.0").content("repo1", unit("org.foo", "1.0.0"),
                        unit("org.gone", "1.0.0"), unit("org.art.iu", "1.0.0", "", artifact("osgi.bundle", "org.art", "1.0.0")));

        List<ValidatorStatus> statuses = new P2RepositoryValidator(dir.toString(), "ts").validateRepositories();

        assertEquals(1, statuses.size());
        ValidatorStatus status = statuses.get(0);
        // The status path is the repository's eclipse folder.
        assertEquals(installation.repository("repo1").toString(), status.getPath());
        assertFalse(status.isConsistent());
        assertEquals(Arrays.asList("org.extra=1.0.0"), units(status.getExtraIUs()));
        assertEquals(Arrays.asList("org.gone=1.0.0"), units(status.getMissingIUs()));
    }
}
