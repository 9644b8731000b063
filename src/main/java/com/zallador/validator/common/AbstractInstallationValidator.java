/*
 * Base class for the individual validators. It checks the constructor arguments and derives a
 * relative output folder from a subclass-supplied folder name plus the run timestamp. It also
 * offers static helpers for reporting progress and clearing the p2 agent cache. Cache cleaning
 * first deletes three cache folders directly, and on an IOException it falls back to
 * ValidatorUtils.cleanP2AgentCache. Failures are logged and never rethrown.
 */
package com.zallador.validator.common;

import com.zallador.validator.util.ValidatorUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractInstallationValidator {
    private static final Logger LOG = LogManager.getLogger(AbstractInstallationValidator.class);

    protected final String installDir;
    protected final String validatorOutputLocation;

    /**
     * getValidatorFolder is called from this constructor, before any subclass fields are assigned,
     * so implementations must not depend on instance state.
     */
    public AbstractInstallationValidator(String installDir, String validationTimestamp) {
        if (installDir == null || installDir.isEmpty()) {
            throw new IllegalArgumentException("The installDir should not be null or empty");
        }

        this.installDir = installDir;

        if (validationTimestamp == null || validationTimestamp.isEmpty()) {
            throw new IllegalArgumentException("The timestamp should not be null or empty");
        }

        // With folder "F" and timestamp T this gives VALIDATOR_HOME + "/FT/". Because the folder
        // name contains T, InstallationValidator's zip filter picks it up.
        this.validatorOutputLocation = ValidatorUtils.VALIDATOR_HOME + "/" + getValidatorFolder()
                + validationTimestamp + "/";
    }

    public abstract String getValidatorFolder();

    /**
     * Helper to update validation progress
     *
     * @param progressConsumer
     *            to keep track on the progress
     */
    public static void updateProgress(Consumer<String> progressConsumer, String message) {
        if (progressConsumer != null) {
            progressConsumer.accept(message);
        }
    }

    /**
     * Helper to clean the p2 agent cache
     *
     * @param installDirString
     *            the installation location
     */
    public static void cleanP2AgentCache(String installDirString) {
        try {
            deleteAgentCache(installDirString);
        } catch (IOException e) {
            LOG.error("Failed to delete p2 agent cache for install dir: " + installDirString, e);
            LOG.info("Start cleaning p2 agent cache for install dir: " + installDirString);
            File installDir = new File(installDirString);
            try {
                if (ValidatorUtils.cleanP2AgentCache(installDir)) {
                    LOG.info("Successfully cleaned p2 agent cache for install dir: " + installDirString);
                }
            } catch (Exception e1) {
                LOG.error("Failed to clean p2 agent cache for install dir: " + installDirString, e1);
            }
            LOG.info("Finish cleaning p2 agent cache for install dir: " + installDirString);
        }
    }

    private static void deleteAgentCache(String installDirString) throws IOException {
        LOG.info("Start deleting p2 agent cache for install dir: " + installDirString);
        String[] cacheFolders = new String[] { "org.eclipse.osgi", "org.eclipse.equinox.app", "org.eclipse.core.runtime"};
        for (String cacheFolder : cacheFolders) {
            // Each folder is deleted in turn, and the first failure stops the loop, which sends
            // control to the fallback.
            deletePathRecursively(
                    Paths.get(installDirString, ValidatorUtils.AGENT_CONFIGURATION_LOCATION, cacheFolder));
        }
        LOG.info("Successfully deleted p2 agent cache for install dir: " + installDirString);
    }

    private static void deletePathRecursively(final Path path) throws IOException {
        // A missing folder is silently skipped, so repeated cleaning does not fail.
        if (path.toFile().exists()) {
            // Files.delete throws when a file cannot be deleted, so the caller falls back to the p2 director.
            try (Stream<Path> paths = Files.walk(path)) {
                // Reverse order puts children before their parent, because a child's path extends
                // the parent's path. Directories are therefore empty when they are deleted.
                // Collecting into a list first finishes the walk before anything is removed.
                for (Path p : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            }
            LOG.info("Path deleted recursively: " + path);
        }
    }
}
