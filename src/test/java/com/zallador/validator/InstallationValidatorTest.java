/*
 * Tests the validator's entry points: main's checks of its single installDir argument, the zip
 * that a run on a consistent installation leaves in common/lib/diagnostic-tool, and the progress
 * messages and overall FAILURE that validateInstallation gives when profile p2 departs from p1.
 */
package com.zallador.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationValidatorTest {

    @TempDir
    Path dir;

    @Test
    void mainRejectsAMissingOrMalformedArgument() {
        // With no arguments at all, main throws this message.
        assertEquals("The validator should be ran by specifying the installation dir as an argument",
                assertThrows(IllegalArgumentException.class, () -> InstallationValidator.main(new String[0]))
                        .getMessage());
        // An argument that does not start with installDir= is echoed back in the message.
        assertEquals("Install dir argument must be in format: installDir=<installDirLocation>."
                + " Illegal input argument: foo=bar",
                assertThrows(IllegalArgumentException.class,
                        () -> InstallationValidator.main(new String[] { "foo=bar" })).getMessage());
    }

    @Test
    void mainZipsTheReportAndTheListFilesOfAConsistentInstallation() throws Exception {
        Installation.consistent(dir);

        InstallationValidator.main(new String[] { "installDir=" + dir });

        Path zip;
        try (Stream<Path> files = Files.list(dir.resolve("common/lib/diagnostic-tool"))) {
            // Each test gets a fresh TempDir, so the first zip found is the one this run wrote.
            zip = files.filter(f -> f.toString().endsWith(".zip")).findFirst().get();
        }
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            List<String> names = zipFile.stream().map(ZipEntry::getName).collect(Collectors.toList());
            ZipEntry report = zipFile.getEntry(names.stream().filter(n -> n.matches("validator_.*\\.txt")).findFirst().get());
            List<String> lines = new BufferedReader(new InputStreamReader(zipFile.getInputStream(report),
                    StandardCharsets.UTF_8)).lines().collect(Collectors.toList());
            // The report's last line carries the overall status.
            assertEquals("Finish installation validator with overall status: SUCCESS", lines.get(lines.size() - 1));
            // The zip must hold, for each of the three validators, a list file whose name ends in
            // IU.txt.
            for (String validator : new String[] { "profileValidator", "p2RepoValidator", "fixLevelValidator" }) {
                assertTrue(names.stream().anyMatch(n -> n.startsWith(validator) && n.endsWith("IU.txt")),
                        validator + " in " + names);
            }
        }
    }

    @Test
    void validateInstallationReportsProgressAndAFailure() throws Exception {
        Installation installation = Installation.consistent(dir);
        // Profile p2 now lists only org.foo in bundles.info and has no feature units in its
        // registry, which is what turns the overall status to FAILURE.
        installation.profile("p2", new String[] { Installation.line("repo1", "org.foo", "1.0.0") },
                Installation.unit("org.foo", "1.0.0"), Installation.unit("org.bar", "2.0.0"));
        // The list is synchronized, so messages added from more than one thread are not lost.
        List<String> progress = Collections.synchronizedList(new ArrayList<>());

        Path zip = InstallationValidator.validateInstallation(dir.toString(), progress::add);

        assertTrue(Files.isRegularFile(zip));
        assertEquals("Start validating installation on location: " + dir, progress.get(0));
        String all = String.join("\n", progress);
        for (String step : new String[] { "Start validating profile ", "Start validating repository ",
                "Start fix level validation for profiles " }) {
            assertTrue(all.contains(step), all);
        }
        // Unlike the report line read back from the zip, the last progress message ends with the
        // platform line separator.
        assertEquals("Finish installation validator with overall status: FAILURE" + System.lineSeparator(),
                progress.get(progress.size() - 1));
        assertEquals(3 + 2 + 1, InstallationValidator.tasksCount(dir.toString()));
    }
}
