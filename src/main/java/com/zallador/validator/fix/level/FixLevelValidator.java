package com.zallador.validator.fix.level;

import com.zallador.validator.common.AbstractInstallationValidator;
import com.zallador.validator.common.P2InstallableUnit;
import com.zallador.validator.common.ValidatorStatus;
import com.zallador.validator.common.ValidatorType;
import com.zallador.validator.util.ValidatorUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FixLevelValidator validates the fix level consistency of the profiles in
 * installDir/profiles. <br>
 * <b>How does it validate?</b>
 * <li>Checks the installation for 2 types of installation units -
 * bundles/plugins and features (installable unit with property
 * 'org.eclipse.equinox.p2.type.group' set to true)</li>
 * <li>The installation is inconsistent at bundle level if a bundle, uniquely
 * identified by its ID and repository name, has different versions across the
 * profiles of the installation. Bundles with different versions within the same
 * profile are reported as duplicates and are not taken into account</li>
 * <li>The installation is inconsistent at feature level if a feature in a
 * profile has a feature patch in the installation, but that profile doesn't
 * contain the feature patch. A feature patch is mapped to the feature whose ID
 * is the feature patch ID without the suffix '.patch'</li>
 */
public class FixLevelValidator extends AbstractInstallationValidator {
    private static final Logger LOG = LogManager.getLogger(FixLevelValidator.class);

    /** Validator name. */
    private static final String FIX_LEVEL_VALIDATOR = "fixLevelValidator";

    private static final String FEATURE_AND_PATCHES_FILE_NAME = "featureAndPatchesFilePath";

    private static final String QUERY_FEATURE_PATCHES = "Q:select(x|(x.properties['org.eclipse.equinox.p2.type.patch']==true))";
    /**
     * Units flagged as patches are excluded, so the feature list and the patch list of a profile
     * do not overlap.
     */
    private static final String QUERY_FEATURES = "Q:select(x|(x.properties['org.eclipse.equinox.p2.type.group']==true)&&!(x.properties['org.eclipse.equinox.p2.type.patch']==true))";

    /** Feature patch ID suffix. */
    private static final String FEATURE_PATCH_SUFFIX = ".patch";

    /**
     * Fix Level Validator constructor. See
     * {@link AbstractInstallationValidator#AbstractInstallationValidator(String, String)}
     */
    public FixLevelValidator(String installDir, String validationTimestamp) {
        super(installDir, validationTimestamp);
    }

    /**
     * @return Fix Level Validation status.
     * @throws IOException
     *             in case the P2 agent cache cannot be cleaned
     */
    public ValidatorStatus validateFixLevel() throws IOException {
        return validateFixLevel(null);
    }

    /**
     * @param progressConsumer
     *            consumer to capture progress messages.
     * @return Fix Level Validation status.
     * @throws IOException
     *             in case the P2 agent cache cannot be cleaned
     */
    public ValidatorStatus validateFixLevel(Consumer<String> progressConsumer) throws IOException {
        // Clean up P2Agent cache before running the validator
        cleanP2AgentCache(installDir);
        List<String> traceMessages = new CopyOnWriteArrayList<>();
        try {
            final File profilesRoot = new File(installDir, ValidatorUtils.PROFILES_DIR_NAME);
            final File[] profiles = profilesRoot.listFiles();
            // listFiles returns null when the path is not a readable directory. An empty directory
            // gives an empty array and passes this check. Every entry, including plain files, is
            // treated as a profile.
            if (profiles == null) {
                throw new IllegalArgumentException("There are no profiles in " + profilesRoot);
            }

            updateProgress(progressConsumer, "Start fix level validation for profiles " + Arrays.asList(profiles) + ".");
            final Map<P2InstallableUnit, P2InstallableUnit> inconsistentBundles = getInconsistentBundles(profiles,
                    traceMessages);
            final boolean consistentBundles = inconsistentBundles.isEmpty(); // Indicate whether there are
                                                                             // inconsistent bundles across the
                                                                             // profiles

            Set<String> inconsistentProfileNames = new HashSet<>();
            if (!consistentBundles) {
                // Only the profiles that hold the lower version of a bundle (the map keys) are
                // named as inconsistent.
                inconsistentProfileNames = inconsistentBundles.keySet().stream()
                        .map(P2InstallableUnit::getInstalledProfile).collect(Collectors.toSet());
            }

            final List<P2InstallableUnit> missingFeaturePatches = getInconsistentFeaturePatches(profiles,
                    traceMessages);
            final boolean consistentFeaturePatches = missingFeaturePatches.isEmpty(); // Indicate whether there are
                                                                                      // missing feature patches
                                                                                      // across the profiles
            if (!consistentFeaturePatches) {
                final Set<String> inconsistentFeaturePatchProfileNames = missingFeaturePatches.stream()
                        .map(P2InstallableUnit::getInstalledProfile).collect(Collectors.toSet());
                inconsistentProfileNames.addAll(inconsistentFeaturePatchProfileNames);
            }

            String additionalStatusMessage = null;
            // The installation counts as consistent only if neither bundle versions nor feature
            // patches differ across profiles.
            final boolean consistent = consistentBundles && consistentFeaturePatches;
            if (!consistent) {
                // The message is set only when the installation is inconsistent; otherwise it
                // stays null.
                additionalStatusMessage = "Inconsistent profile names: " + inconsistentProfileNames;
            }

            // missingIUs is the same list object as missingFeaturePatches, so the bundle values
            // are appended to that list. consistentFeaturePatches was computed above, before this
            // append, so it is not affected.
            final Collection<P2InstallableUnit> missingIUs = missingFeaturePatches;
            missingIUs.addAll(inconsistentBundles.values());

            // Create the ValidatorStatus
            final ValidatorStatus finalStatus = new ValidatorStatus(profilesRoot.toString(), consistent,
                    inconsistentBundles.keySet(), missingIUs, traceMessages, ValidatorType.FIX_LEVEL,
                    additionalStatusMessage);
            LOG.info("Fix level state after validation: " + finalStatus);
            return finalStatus;
        } finally {
            // Clean up P2Agent cache after running the validator
            cleanP2AgentCache(installDir);
        }
    }

    @Override
    public String getValidatorFolder() {
        return FIX_LEVEL_VALIDATOR;
    }

    /**
     * Iterates over all profiles and lists all installed bundles. Each bundle in a
     * particular profile is uniquely identified by a combination of bundle id and
     * repository name. Bundles with the same id and repository but different
     * versions in different profiles are collected and mapped to the bundle with
     * the highest version across the profiles of the installation
     *
     * @param profiles
     *            array of profiles
     * @param traceMessages
     *            list collecting error messages
     * @return map of inconsistent bundles with key - the older bundle, value - the bundle with the highest version
     */
    private Map<P2InstallableUnit, P2InstallableUnit> getInconsistentBundles(File[] profiles,
            List<String> traceMessages) {
        final Map<String, List<P2InstallableUnit>> bundlesPerIdAndRepository = new ConcurrentHashMap<>();
        final Map<P2InstallableUnit, P2InstallableUnit> inconsistentBundlesAcrossProfiles = new ConcurrentHashMap<>();

        // The profiles are walked one after another: a bundle is compared only with the bundles already recorded,
        // so profiles read at once would each find nothing recorded yet.
        Arrays.stream(profiles).forEach((profile) -> {
            final String profileName = profile.getName();
            try {
                final List<P2InstallableUnit> bundlesInBundlesinfo = ValidatorUtils.listBundlesFromBundlesInfo(installDir,
                        profileName);
                for (P2InstallableUnit bundle : bundlesInBundlesinfo) {
                    // The key is the ID directly concatenated with the repository name. For
                    // example, "a.b" and "repo" give "a.brepo".
                    final String bundleIdAndRepository = bundle.getIdFromFileName() + bundle.getRepositoryName();
                    final List<P2InstallableUnit> bundlesWithSameIdAndRepository = bundlesPerIdAndRepository
                            .get(bundleIdAndRepository);
                    // The new bundle is compared with those already recorded before it is added
                    // itself, so each pair of bundles is compared once, when the later one is
                    // processed.
                    if (bundlesWithSameIdAndRepository != null) {
                        for (P2InstallableUnit bundleWithSameIdAndRepository : bundlesWithSameIdAndRepository) {
                            if (!bundle.getVersion().equals(bundleWithSameIdAndRepository.getVersion())) {
                                // Different versions inside one profile are only logged as
                                // duplicates and never enter the inconsistency map.
                                if (bundle.getInstalledProfile()
                                        .equals(bundleWithSameIdAndRepository.getInstalledProfile())) {
                                    LOG.warn(
                                            "The following bundles - '{}' and '{}' , are duplicated in the profile with name: '{}'",
                                            bundle, bundleWithSameIdAndRepository, bundle.getInstalledProfile());
                                } else {
                                    // Keep as a key the lower version and as value the higher version
                                    if (bundle.compareToByVersion(bundleWithSameIdAndRepository) < 0) {
                                        // The value here is only the higher one of this pair. It
                                        // is replaced below by the highest version across all
                                        // profiles.
                                        inconsistentBundlesAcrossProfiles.put(bundle, bundleWithSameIdAndRepository);
                                    } else {
                                        inconsistentBundlesAcrossProfiles.put(bundleWithSameIdAndRepository, bundle);
                                    }

                                }
                            }
                        }
                    }
                    // Records the bundle under its key, creating the key's list on first use.
                    bundlesPerIdAndRepository.compute(bundleIdAndRepository, (k, v) -> {
                        if (v == null) {
                            final List<P2InstallableUnit> bundles = new CopyOnWriteArrayList<>();
                            bundles.add(bundle);
                            return bundles;
                        } else {
                            v.add(bundle);
                            return v;
                        }
                    });
                }
            } catch (Exception e) {
                final String message = "There was an issue getting inconsistent bundles from profile with name: " + profileName;
                LOG.error(message, e);
                traceMessages.add(String.format("%s Exception and error message: '%s: %s'", message, e.getClass(),
                        e.getMessage()));
            }
        });

        // Go over the inconsistent bundles and find the one with highest version across
        // the profiles
        final Map<P2InstallableUnit, P2InstallableUnit> updatedInconsistentBundlesMap = new HashMap<>(inconsistentBundlesAcrossProfiles.size());
        for (Map.Entry<P2InstallableUnit, P2InstallableUnit> entry : inconsistentBundlesAcrossProfiles.entrySet()) {
            final P2InstallableUnit inconsistentBundle = entry.getKey();

            final String idFromFileName = inconsistentBundle.getIdFromFileName();
            final String repoName = inconsistentBundle.getRepositoryName();

            final List<P2InstallableUnit> bundlesWithSameIdAndRepository = bundlesPerIdAndRepository.get(idFromFileName + repoName);
            LOG.debug(
                    "The following bundles with id '{}' from repository '{}'  have different versions across the profiles: '{}'",
                    idFromFileName, repoName, bundlesWithSameIdAndRepository);

            // For example, versions 1.0, 2.0 and 3.0 in three profiles give the pairs 1.0->2.0,
            // 1.0->3.0 and 2.0->3.0. The final map is 1.0->3.0 and 2.0->3.0. The list also holds
            // same-profile duplicates, so they take part in finding the highest version.
            final P2InstallableUnit bundleWithHighestVersion = ValidatorUtils.getUnitWithHighestVersion(bundlesWithSameIdAndRepository);
            updatedInconsistentBundlesMap.put(inconsistentBundle, bundleWithHighestVersion);
        }

        return updatedInconsistentBundlesMap;
    }

    /**
     * Collects the feature patches which are missing in a profile although the
     * profile contains the feature they apply to.
     */
    private List<P2InstallableUnit> getInconsistentFeaturePatches(File[] profiles,
            List<String> traceMessages) {
        final List<P2InstallableUnit> missingFeaturePatches = new CopyOnWriteArrayList<>();
        final Map<String, List<P2InstallableUnit>> featurePatchesPerProfile = new ConcurrentHashMap<>();
        final Map<String, List<P2InstallableUnit>> featuresPerProfile = new ConcurrentHashMap<>();
        try {

            // Get the paths of the jars in the installation
            final Map<String, List<Path>> featuresAndPatchesFilesPath = ValidatorUtils.getFilePathsOfJarsInInstallDir(
                    installDir, validatorOutputLocation, FEATURE_AND_PATCHES_FILE_NAME, "/plugins");
            // Each profile writes only its own key, so the parallel puts do not overwrite each
            // other.
            Arrays.stream(profiles).parallel().forEach((profile) -> {
                final String profileName = profile.getName();
                try {
                    // Get feature patches
                    featurePatchesPerProfile.put(profileName,
                            getFeaturePatchesFromProfile(profileName, featuresAndPatchesFilesPath));
                    // Get features
                    featuresPerProfile.put(profileName,
                            getFeaturesFromProfile(profileName, featuresAndPatchesFilesPath));
                } catch (IOException | InterruptedException e1) {
                    final String message = "There was an issue getting features and feature patches from profile with name: "
                            + profileName;
                    LOG.error(message, e1);
                    traceMessages.add(String.format("%s Exception and error message: '%s: %s'", message, e1.getClass(),
                            e1.getMessage()));
                }
            });

            // Create a collection of unique feature patches across the profiles
            final Set<P2InstallableUnit> uniqueFeaturePatches = featurePatchesPerProfile.values().stream()
                    .flatMap(iuList -> iuList.stream())
                    .collect(Collectors
                    .toSet());

            final ConcurrentHashMap<String, P2InstallableUnit> featureIdsToFeaturePatches = getFeatureIdsToFeaturePatches(
                    uniqueFeaturePatches);

            // For each profile, every feature which has a feature patch somewhere in the
            // installation must have that feature patch in the same profile. Otherwise the
            // feature patch is stored as missing for the profile.
            Arrays.stream(profiles).parallel().forEach((profile) -> {
                final String profileName = profile.getName();
                final List<P2InstallableUnit> features = featuresPerProfile.get(profileName);
                final List<P2InstallableUnit> featurePatches = featurePatchesPerProfile.get(profileName);
                // A profile whose features could not be read is already in the trace messages.
                if (features == null) {
                    return;
                }
                // Iterate over all features in the profile and see if they have feature patches
                // attached
                for (P2InstallableUnit feature : features) {
                    final String featureID = feature.getId();
                    if (featureIdsToFeaturePatches.containsKey(featureID)) {
                        final P2InstallableUnit featurePatch = featureIdsToFeaturePatches.get(featureID);
                        LOG.debug(
                                "Feature with ID '{}' and version '{}' has a feature patch. '{}':'{}'. Checking if profile with name '{}' contains it",
                                featureID, feature.getVersion(), featurePatch.getId(), featurePatch.getVersion(),
                                profileName);

                        if (featurePatches.contains(featurePatch)) {
                            LOG.debug("Profile with name '{}' contains the feature patch '{}':'{}'.", profileName,
                                    featurePatch.getId(), featurePatch.getVersion());
                            // Remove the feature patch in order to detect the feature patches
                            // which don't have a matching feature after the end of the for loop
                            featurePatches.remove(featurePatch);
                        } else {
                            // The copy carries the name of the profile that lacks the patch, so
                            // getInstalledProfile on it names the inconsistent profile rather than
                            // the one where the patch was found.
                            missingFeaturePatches.add(new P2InstallableUnit(featurePatch.getId(), featurePatch.getVersion(),
                                    featurePatch.getType(), featurePatch.getLocations(), profileName,
                                    featurePatch.getRepositoryName(), featurePatch.getIdFromFileName()));
                        }
                    }
                }
                // Leftover patches are only logged. They are never reported as missing in other
                // profiles.
                if (!featurePatches.isEmpty()) {
                    LOG.warn(
                            "Cannot find feature mapping for the following feature patches '{}' from profile '{}'. Check for their existense across the other profiles won't be performed",
                            featurePatches, profileName);
                }
            });
        } catch (Exception e) {
            final String message = "There was an issue getting inconsistent feature patches from profiles: " + Arrays.asList(profiles);
            LOG.error(message, e);
            traceMessages.add(String.format("%s Exception and error message: '%s: %s'", message, e.getClass(),
                    e.getMessage()));
        }
        // The returned list is a CopyOnWriteArrayList, so the caller may append bundle values to
        // it.
        return missingFeaturePatches;
    }

    /**
     * Lists the feature patches registered in the given profile.
     *
     * @param profileName
     *            the name of the profile from which the feature patches are
     *            searched for
     * @return list of installable units of the feature patches in the profile
     * @throws InterruptedException
     * @throws IOException
     */
    private List<P2InstallableUnit> getFeaturePatchesFromProfile(String profileName,
            Map<String, List<Path>> featuresAndPatchesFilesPath) throws IOException, InterruptedException {
        // The output file is per profile. For example, profile "p1" writes "p1FeaturePatchIU.txt"
        // under the validator output location.
        final Path featurePatchesListFile = Paths.get(installDir, validatorOutputLocation,
                profileName + "FeaturePatch" + ValidatorUtils.IU_FILE_NAME_SUFFIX + ValidatorUtils.TXT_EXT);
        return ValidatorUtils.listIUsInProfileRegistry(installDir, profileName, featuresAndPatchesFilesPath,
                QUERY_FEATURE_PATCHES, featurePatchesListFile, Collections.emptyList());
    }

    /**
     * Lists the features (excluding feature patches) registered in the given
     * profile.
     *
     * @param profileName
     *            the name of the profile from which the features are searched for
     * @return list of installable units of the features in the profile
     * @throws InterruptedException
     * @throws IOException
     */
    private List<P2InstallableUnit> getFeaturesFromProfile(String profileName,
            Map<String, List<Path>> featuresAndPatchesFilesPath) throws IOException, InterruptedException {
        // For example, profile "p1" writes "p1FeatureIU.txt", which is distinct from the patch
        // list file.
        final Path featuresListFile = Paths.get(installDir, validatorOutputLocation,
                profileName + "Feature" + ValidatorUtils.IU_FILE_NAME_SUFFIX + ValidatorUtils.TXT_EXT);
        return ValidatorUtils.listIUsInProfileRegistry(installDir, profileName, featuresAndPatchesFilesPath,
                QUERY_FEATURES, featuresListFile, Collections.emptyList());
    }

    /**
     * @param featurePatches
     *            collection of feature patches across the installation represented by
     *            installable units
     * @return map of feature IDs to installable units of the corresponding feature
     *         patches
     */
    private ConcurrentHashMap<String, P2InstallableUnit> getFeatureIdsToFeaturePatches(
            Collection<P2InstallableUnit> featurePatches) {
        final ConcurrentHashMap<String, P2InstallableUnit> featuresToFeaturePatches = new ConcurrentHashMap<>();
        featurePatches.parallelStream().forEach(featurePatchIU -> {
            // String.replace strips every occurrence of ".patch", not only a trailing one. For
            // example, "a.b.patch" maps to the feature ID "a.b".
            final String featureID = featurePatchIU.getId().replace(FEATURE_PATCH_SUFFIX, "");
            // If several feature patches map to the same feature ID, only one is kept. Which one
            // depends on the order of the parallel stream.
            featuresToFeaturePatches.put(featureID, featurePatchIU);
        });
        return featuresToFeaturePatches;
    }
}
