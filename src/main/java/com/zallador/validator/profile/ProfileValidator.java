/*
 * Checks, for each entry in the installation's profiles directory, whether the OSGi bundles
 * recorded in the P2 profile registry match the bundles listed in that profile's bundles info, and
 * returns one ValidatorStatus per profile. validateProfiles builds a map of file paths once
 * through ValidatorUtils and passes it to every per-profile check, and those checks run one after
 * another. The P2 agent cache is cleaned before the run and again in a finally block, so the
 * second clean also happens when listing fails. A failure inside one profile's check is recorded
 * in that profile's status and does not stop the others.
 */
package com.zallador.validator.profile;

import com.zallador.validator.common.AbstractInstallationValidator;
import com.zallador.validator.common.P2InstallableUnit;
import com.zallador.validator.common.ValidatorStatus;
import com.zallador.validator.common.ValidatorType;
import com.zallador.validator.util.ValidatorUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProfileValidator extends AbstractInstallationValidator {
    private static final Logger LOG = LogManager.getLogger(ProfileValidator.class);
    private static final String PROFILE_VALIDATOR = "profileValidator";
    private static final String BUNDLES_FILE_NAME = "bundlesFilePath";
    /**
     * Selects units that have at least one artifact and whose first artifact has the osgi.bundle
     * classifier, so units without artifacts never take part in the comparison.
     */
    private static final String LIST_BUNDLES_QUERY = "Q:select(x|!(x.artifacts.length==0)&&(x.artifacts[0].classifier=='osgi.bundle'))";
    /**
     * These bundle ids go to the registry listing together with the query, and ValidatorUtils
     * decides how they are treated there.
     */
    private static final List<String> exceptionBundles =
            Arrays.asList("com.zallador.platform.bootstrap", "com.zallador.platform.jaas.proxy",
                    "org.eclipse.equinox.launcher", "com.zallador.platform.logging.jul.proxy");

    public ProfileValidator(String installDir, String timestamp) {
        super(installDir, timestamp);
    }

    public List<ValidatorStatus> validateProfiles() throws IOException {
        return validateProfiles(null);
    }

    public List<ValidatorStatus> validateProfiles(Consumer<String> progressConsumer) throws IOException {
        cleanP2AgentCache(installDir);
        try {
            File profilesRoot = new File(installDir, ValidatorUtils.PROFILES_DIR_NAME);
            // listFiles returns null when the directory is missing or unreadable, which fails the
            // whole run; an empty directory gives an empty status list instead. Every entry, file
            // or directory, is treated as a profile name.
            File[] profiles = profilesRoot.listFiles();
            if (profiles == null) {
                throw new IllegalArgumentException("There are no profiles in " + profilesRoot);
            }

            // Built once here and reused for every profile, rather than being rebuilt for each
            // profile.
            Map<String, List<Path>> bundleFilesPath =
                    ValidatorUtils.getFilePathsOfJarsInInstallDir(installDir, validatorOutputLocation, BUNDLES_FILE_NAME, ValidatorUtils.FEATURES);
            List<ValidatorStatus> profilesStates = new ArrayList<>();
            for (File profile : profiles) {
                updateProgress(progressConsumer, String.format("Start validating profile %s.", profile.getPath()));
                profilesStates.add(validateProfile(profile.getName(), bundleFilesPath));
            }

            LOG.info("Profiles states after validation: " + profilesStates);
            return profilesStates;
        } finally {
            cleanP2AgentCache(installDir);
        }
    }

    private ValidatorStatus validateProfile(String profileName, Map<String, List<Path>> bundleFilesPath) {
        Path profilePath = ValidatorUtils.getProfileDirectory(installDir, profileName);
        // Starts false, so a failure before the comparison reports the profile as inconsistent.
        boolean consistent = false;
        List<P2InstallableUnit> extraIUsInBundlesInfo = new ArrayList<>();
        List<P2InstallableUnit> missingIUsInBundlesInfo = new ArrayList<>();
        List<String> traceMessages = new ArrayList<>();

        try{
            List<P2InstallableUnit> bundlesFromProfileRegistry =
                    ValidatorUtils.listIUsInProfileRegistry(installDir, profileName, bundleFilesPath, LIST_BUNDLES_QUERY,
                            validatorOutputLocation, exceptionBundles);
            List<P2InstallableUnit> bundlesInBundlesinfo = ValidatorUtils.listBundlesFromBundlesInfo(installDir, profileName);
            // List.equals compares element by element, so the same units in a different order
            // count as inconsistent while both difference lists below stay empty.
            consistent = bundlesFromProfileRegistry.equals(bundlesInBundlesinfo);
            LOG.info("The profile located in '{}' is in consistent state: {}", profilePath.toString(), consistent);
            if(!consistent){
                extraIUsInBundlesInfo = new ArrayList<>(bundlesInBundlesinfo);
                // removeAll drops every matching occurrence. With bundles info [a, b, c] and
                // registry [a, c], the extras become [b].
                extraIUsInBundlesInfo.removeAll(bundlesFromProfileRegistry);
                if(!extraIUsInBundlesInfo.isEmpty()){
                    LOG.info("The profile located in '{}' has the following extra installable units in the bundles info: '{}'", profilePath, extraIUsInBundlesInfo);
                }

                missingIUsInBundlesInfo = new ArrayList<>(bundlesFromProfileRegistry);
                missingIUsInBundlesInfo.removeAll(bundlesInBundlesinfo);
                if(!missingIUsInBundlesInfo.isEmpty()){
                    LOG.info("The profile located in '{}' has the following missing installable units from the bundles info: '{}'",
                            profilePath, missingIUsInBundlesInfo);
                }
            }
        } catch (Exception e) {
            // Any exception, including unchecked ones, becomes a trace message, which leaves
            // consistent false and the difference lists as they were when the failure happened.
            String message = "There was an issue validating the profile located in: " + profilePath;
            LOG.error(message, e);
            traceMessages.add(String.format("%s Exception and error message: '%s: %s'", message, e.getClass(), e.getMessage()));
        }

        return new ValidatorStatus(profilePath.toString(), consistent,
                extraIUsInBundlesInfo, missingIUsInBundlesInfo, traceMessages, ValidatorType.PROFILE);
    }
    
    @Override
    public String getValidatorFolder() {
        return PROFILE_VALIDATOR;
    }
}
