/*
 * Runs three validation passes over an installation directory (profiles, p2 repositories, fix
 * level), writes every resulting ValidatorStatus into one text report under the validator home
 * folder, and then zips that run's output. main accepts a single "installDir=<path>" argument and
 * hands off to validateInstallation, which callers can also invoke directly with an optional
 * consumer that receives each milestone message. One timestamp string is created per run and
 * passed to every validator. ZipEntryVisitor later uses that same string to choose what goes into
 * the zip, so anything meant for the archive must carry it in its path. tasksCount gives an
 * estimate of the total steps for progress reporting.
 */
package com.zallador.validator;

import com.zallador.validator.common.ValidatorStatus;
import com.zallador.validator.fix.level.FixLevelValidator;
import com.zallador.validator.profile.ProfileValidator;
import com.zallador.validator.repository.P2RepositoryValidator;
import com.zallador.validator.util.ValidatorUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InstallationValidator {
    private static final Logger LOG = LogManager.getLogger(InstallationValidator.class);
    private static final String ARGS_DELIMITER = "=";
    private static final String INSTALL_DIR_ARGS_KEY = "installDir";

    public static void main(String[] args) throws IOException {
        // the only required parameter is the installation dir

        // validate args length
        if (args.length != 1) {
            throw new IllegalArgumentException(
                    "The validator should be ran by specifying the installation dir as an argument");
        }

        // validate args[0] string
        String installDirArgument = args[0];
        // Splits on "=", so "installDir=/opt/app" gives ["installDir", "/opt/app"]. "installDir="
        // gives a one-element array because split drops trailing empty strings, so it is rejected
        // below.
        String[] pair = installDirArgument.split(ARGS_DELIMITER);
        if (pair.length < 2 || !INSTALL_DIR_ARGS_KEY.equals(pair[0])) {
            throw new IllegalArgumentException(
                    "Install dir argument must be in format: installDir=<installDirLocation>."
                            + " Illegal input argument: " + installDirArgument);
        }

        // Only the second piece is kept, so for "installDir=/a=b" the directory becomes "/a".
        String installDir = pair[1];
        LOG.info("The validation zip is located in: " + validateInstallation(installDir));
    }

    public static Path validateInstallation(String installDir) throws IOException {
        return validateInstallation(installDir, null);
    }

    /**
     * Returns the path of the zip written by zipFolder. The progress consumer may be null, in
     * which case messages are only logged.
     */
    public static Path validateInstallation(String installDir, Consumer<String> progressConsumer) throws IOException {
        updateProgress(progressConsumer, String.format("Start validating installation on location: %s", installDir));

        Path validatorHome = Paths.get(installDir, ValidatorUtils.VALIDATOR_HOME);
        // The folder has to exist before Files.newBufferedWriter opens the report file inside it.
        validatorHome.toFile().mkdirs();

        // Computed once so that the report name, each validator's output folder and the zip filter
        // all share the same value.
        String timestampPrefix = getTimestamp();
        Path validatorOutputFile = Paths.get(validatorHome.toString(),
                getDefaultValidationResultFileName(timestampPrefix));

        // ANDed with every status below, so a single inconsistent profile, repository or fix-level
        // result makes the run end as FAILURE.
        boolean overallStatus = true;
        // The try-with-resources closes and flushes the report before zipFolder runs, so the zip
        // holds the complete text.
        try (BufferedWriter writer = Files.newBufferedWriter(validatorOutputFile)) {
            writer.write("Entering installation validator tool.");
            writer.write("\n");

            // validate profiles
            updateProgress(progressConsumer, "Start validating all profiles on installation.");
            ProfileValidator profileValidator = new ProfileValidator(installDir, timestampPrefix);
            List<ValidatorStatus> profileValidatorStatuses = profileValidator.validateProfiles(progressConsumer);
            for (ValidatorStatus profileValidatorStatus : profileValidatorStatuses) {
                LOG.info("Validation of profile in '{}' is with status '{}'", profileValidatorStatus.getPath(),
                        profileValidatorStatus);
                writer.write(profileValidatorStatus.toString());
                writer.write("\n");
                overallStatus = overallStatus && profileValidatorStatus.isConsistent();
            }

            // validate repositories
            updateProgress(progressConsumer, "Start validating all repositories on installation.");
            P2RepositoryValidator p2RepositoryValidator = new P2RepositoryValidator(installDir, timestampPrefix);
            List<ValidatorStatus> p2RepositoryValidatorStatuses = p2RepositoryValidator
                    .validateRepositories(progressConsumer);
            for (ValidatorStatus p2RepositoryValidatorStatus : p2RepositoryValidatorStatuses) {
                LOG.info("Validation of repository in '{}' is with status '{}'", p2RepositoryValidatorStatus.getPath(),
                        p2RepositoryValidatorStatus);
                writer.write(p2RepositoryValidatorStatus.toString());
                writer.write("\n");
                overallStatus = overallStatus && p2RepositoryValidatorStatus.isConsistent();
            }

            // validate fix levels
            updateProgress(progressConsumer, "Start validating fix level on profiles.");
            FixLevelValidator fixLevelValidator = new FixLevelValidator(installDir, timestampPrefix);
            // Unlike the two earlier passes, the fix-level pass yields a single status rather than
            // a list.
            ValidatorStatus fixLevelValidatorStatus = fixLevelValidator.validateFixLevel(progressConsumer);
            LOG.info("Validation of fix levels in profiles located in '{}' is with status '{}'",
                    fixLevelValidatorStatus.getPath(), fixLevelValidatorStatus);
            writer.write(fixLevelValidatorStatus.toString());
            writer.write("\n");
            overallStatus = overallStatus && fixLevelValidatorStatus.isConsistent();

            String status = overallStatus ? "SUCCESS" : "FAILURE";
            String finishMessage = "Finish installation validator with overall status: " + status
                    + System.lineSeparator();
            updateProgress(progressConsumer, finishMessage);
            writer.write(finishMessage);
        }

        // Zipping happens only after the writer is closed, and only if no validator threw.
        return zipFolder(validatorHome, timestampPrefix);
    }

    /**
     * Counts 3 fixed steps plus one per entry in the profiles folder and one per entry in the
     * repositories folder. For example, 2 profiles and 4 repository entries give 9. File.list
     * returns null when a folder is missing or is not a directory, and that case counts as 0.
     */
    public static int tasksCount(String installDir) {
        int tasks = 3; // currently only 3 major types of validation steps

        // profiles
        File profilesRoot = new File(installDir, ValidatorUtils.PROFILES_DIR_NAME);
        String[] profiles = profilesRoot.list();
        tasks += profiles == null ? 0 : profiles.length;

        // repositories
        File repositoriesRoot = new File(installDir, ValidatorUtils.REPOSITORIES_LOCATION);
        String[] repositories = repositoriesRoot.list();
        tasks += repositories == null ? 0 : repositories.length;

        return tasks;
    }

    /**
     *
     * @param progressConsumer
     *            to keep track on the progress
     */
    private static void updateProgress(Consumer<String> progressConsumer, String message) {
        // Unlike AbstractInstallationValidator.updateProgress, this variant also logs every
        // message.
        if (progressConsumer != null) {
            progressConsumer.accept(message);
        }

        LOG.info(message);
    }

    private static Path zipFolder(Path sourcePath, String timestampPrefix) throws IOException {
        // The zip name joins VALIDATOR, the timestamp and ZIP_EXT with no separator. The file is
        // written in the parent of the validator home, outside the tree being walked, so the
        // archive never tries to include itself.
        String zipFileName = ValidatorUtils.VALIDATOR + timestampPrefix + ValidatorUtils.ZIP_EXT;
        Path zipPath = Paths.get(sourcePath.getParent().toString(), zipFileName);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath.toFile()))) {
            Files.walkFileTree(sourcePath, new ZipEntryVisitor(sourcePath, zos, timestampPrefix));
        }

        return zipPath;
    }

    private static String getTimestamp() {
        // The pattern uses only digits, hyphens and an underscore, so the result can go straight
        // into file and folder names. Locale.ROOT keeps the output independent of the default
        // locale, while the time itself uses the system default zone.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'_'HH-mm-ss", Locale.ROOT);
        return ZonedDateTime.now().format(formatter);
    }

    private static String getDefaultValidationResultFileName(String timestampPrefix) {
        // Produces VALIDATOR + "_" + timestamp + TXT_EXT, so the report's file name contains the
        // timestamp that the zip filter checks for.
        return String.format("%s_%s%s", ValidatorUtils.VALIDATOR, timestampPrefix, ValidatorUtils.TXT_EXT);
    }

    /**
     * Walks the validator home and copies only the entries of the current run into the zip. Entry
     * names are relative to sourcePath.
     */
    public static class ZipEntryVisitor extends SimpleFileVisitor<Path> {
        private final Path sourcePath;
        private final ZipOutputStream zos;
        private final String timestamp;

        public ZipEntryVisitor(Path sourcePath, ZipOutputStream zos, String timestamp) {
            this.sourcePath = sourcePath;
            this.zos = zos;
            this.timestamp = timestamp;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            // The root is skipped, and a directory entry is added only when the directory's own
            // name contains the timestamp. The trailing "/" marks the entry as a directory. The
            // walk still continues into folders without the timestamp, so matching files deeper
            // down are still found.
            if (!sourcePath.equals(dir) && dir.getFileName().toString().contains(timestamp)) {
                zos.putNextEntry(new ZipEntry(sourcePath.relativize(dir).toString() + "/"));
                zos.closeEntry();
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // The test uses the full path string, so a file inside a timestamped folder is
            // included even when its own name lacks the timestamp.
            if (file.toString().contains(timestamp)) {
                ZipEntry entry = new ZipEntry(sourcePath.relativize(file).toString());
                // Carries the file's modification time into the archive.
                entry.setTime(file.toFile().lastModified());
                zos.putNextEntry(entry);
                Files.copy(file, zos);
                zos.closeEntry();
            }
            return FileVisitResult.CONTINUE;
        }
    }

}
