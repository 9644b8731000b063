/*
 * Tests ValidatorUtils helpers. These cover how listed "id=version" lines and jar file names
 * become typed units, which jars the installation scan keeps, how a repository name comes from a
 * path, and which bundles.info lines count.
 */
package com.zallador.validator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zallador.validator.Installation;
import com.zallador.validator.common.P2InstallableUnit;
import com.zallador.validator.common.P2InstallableUnit.Type;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidatorUtilsTest {

    @TempDir
    Path dir;

    @Test
    void listedUnitsAreTypedBySuffix() {
        // The ".feature.jar" suffix is stripped from the id, while ".feature.group" stays, and
        // both give FEATURE. A ".profile" suffix gives PROFILE_ARTIFACT, and anything else gives
        // BUNDLE.
        assertUnit("org.feat", "1.0.0", Type.FEATURE,
                ValidatorUtils.constructInstallableUnitFromListedIUsWithArtifacts("org.feat.feature.jar=1.0.0"));
        assertUnit("org.feat.feature.group", "1.0.0", Type.FEATURE,
                ValidatorUtils.constructInstallableUnitFromListedIUsWithArtifacts("org.feat.feature.group=1.0.0"));
        assertUnit("org.prod.profile", "2.0", Type.PROFILE_ARTIFACT,
                ValidatorUtils.constructInstallableUnitFromListedIUsWithArtifacts("org.prod.profile=2.0"));
        assertUnit("org.foo", "1.0.0", Type.BUNDLE,
                ValidatorUtils.constructInstallableUnitFromListedIUsWithArtifacts("org.foo=1.0.0"));
    }

    @Test
    void unitsFromJarNamesFallBackToTheManifestWhenTheNameHasSeveralUnderscores() throws Exception {
        Path plugins = dir.resolve("plugins");
        Path plain = plugins.resolve("org.foo_1.0.0.jar");
        Path underscored = plugins.resolve("org_foo_2.0.0.jar");
        Path noManifest = plugins.resolve("my_lib_1.0.0.jar");
        // This file is empty and not a jar, so its unit can only come from the name split at its
        // one underscore.
        Installation.write(plain, "");
        // The name org_foo_2.0.0.jar has several underscores, so the id org_foo and version 2.0.0
        // must come from the manifest.
        Installation.jar(underscored, "org_foo", "2.0.0");
        // A zip with no manifest and an ambiguous name gives UNKNOWN, with the whole file name as
        // id and an empty version.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(noManifest))) {
            zip.putNextEntry(new ZipEntry("readme.txt"));
        }

        assertUnit("org.foo", "1.0.0", Type.BUNDLE, ValidatorUtils.constructInstallableUnitFromIuPath(plain));
        assertUnit("org_foo", "2.0.0", Type.BUNDLE, ValidatorUtils.constructInstallableUnitFromIuPath(underscored));
        assertUnit("my_lib_1.0.0.jar", "", Type.UNKNOWN, ValidatorUtils.constructInstallableUnitFromIuPath(noManifest));
    }

    @Test
    void jarScanLeavesOutTheAgentAlsoForARelativeInstallDir() throws Exception {
        Installation.jar(dir.resolve("common/runtime/agent/plugins/org.agent_1.0.0.jar"), "org.agent", "1.0.0");
        Installation.jar(dir.resolve("common/runtime/bundles/repo1/eclipse/plugins/org.foo_1.0.0.jar"), "org.foo", "1.0.0");
        // The install dir is passed relative to the working directory, and the agent jar must
        // still be left out.
        String relativeDir = Paths.get("").toAbsolutePath().relativize(dir).toString();

        Map<String, List<Path>> jars = ValidatorUtils.getFilePathsOfJarsInInstallDir(relativeDir, "/out/", "jars", "features");

        // Keys are bundle ids, and only the repository's org.foo remains.
        assertEquals(Collections.singleton("org.foo"), jars.keySet());
    }

    @Test
    void repositoryNameIsTwoLevelsAboveTheFolderOutsideDropins() {
        // The name is the folder two levels above the plugins folder, except for dropins. A bare
        // file name gives itself.
        assertEquals("repo", ValidatorUtils.getRepoNameFromPath(Paths.get("repo/eclipse/plugins/x.jar")));
        assertEquals("dropins", ValidatorUtils.getRepoNameFromPath(Paths.get("dropins/x.jar")));
        assertEquals("x.jar", ValidatorUtils.getRepoNameFromPath(Paths.get("x.jar")));
    }

    @Test
    void bundlesInfoSkipsCommentsAndLinesWithoutFiveFields() throws Exception {
        // The third line has only four fields and the first is the version comment, so only
        // org.foo is read.
        Installation.write(dir.resolve("profiles/p1/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info"),
                "#version=1\n" + Installation.line("repo1", "org.foo", "1.0.0") + "\norg.bar,2.0.0,x.jar,4\n");

        List<P2InstallableUnit> units = ValidatorUtils.listBundlesFromBundlesInfo(dir.toString(), "p1");

        // Each unit carries the profile name passed in and the repository name taken from its jar
        // location.
        assertEquals(Arrays.asList("org.foo=1.0.0 p1 repo1"), units.stream()
                .map(u -> u.getId() + "=" + u.getVersion() + " " + u.getInstalledProfile() + " " + u.getRepositoryName())
                .collect(Collectors.toList()));
    }

    private static void assertUnit(String id, String version, Type type, P2InstallableUnit unit) {
        // Comparing all three values as one list shows every mismatch in a single failure.
        assertEquals(Arrays.asList(id, version, type), Arrays.asList(unit.getId(), unit.getVersion(), unit.getType()));
    }
}
