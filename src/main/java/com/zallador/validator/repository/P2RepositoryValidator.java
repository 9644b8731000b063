/*
 * Finds every directory under the installation's repository location that holds a P2 metadata
 * pair. Each one is checked by comparing the units derived from its files on disk with the units
 * the P2 agent lists from its metadata. validateRepositories runs these checks in parallel and
 * collects one ValidatorStatus per repository, cleaning the P2 agent cache before the run and,
 * through finally, after it. When the first comparison fails, each file-derived unit that the
 * metadata lacks is looked up again by artifact id and version, and the comparison is repeated
 * before the differences are reported.
 */
package com.zallador.validator.repository;

import com.zallador.validator.common.AbstractInstallationValidator;
import com.zallador.validator.common.P2InstallableUnit;
import com.zallador.validator.common.ValidatorStatus;
import com.zallador.validator.common.ValidatorType;
import com.zallador.validator.util.ValidatorUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  Compare P2 repositories' metadata and those inferred from files on the file system.
 */
public class P2RepositoryValidator extends AbstractInstallationValidator {
    private static final Logger LOG = LogManager.getLogger(P2RepositoryValidator.class);
    private static final String QUERY_UNITS_WITH_ARTIFACTS = "Q:select(x|!(x.artifacts.length==0))";
    /**
     * Filled with an artifact id and a version through String.format, this query matches units
     * whose first artifact has exactly that id and version.
     */
    private static final String QUERY_FORMAT_UNIT_WITH_SPECIFIC_ARTIFACT_ID_AND_VERSION =
            "Q:select(x|!(x.artifacts.length==0)&&(x.artifacts[0].id=='%s')&&(x.artifacts[0].version=='%s'))";
    private static final String P2_REPO_VALIDATOR = "p2RepoValidator";
    private static final String ARTIFACTS_METADATA_FILE_NAME = "artifacts";
    private static final String CONTENT_METADATA_FILE_NAME = "content";


    public P2RepositoryValidator(final String installDir, final String timestamp) {
        super(installDir, timestamp);
    }

    public List<ValidatorStatus> validateRepositories() throws IOException {
        return validateRepositories(null);
    }

    /**
     * Check whether P2 repositories' metadata is consistent with the content of the filesystem.
     *
     * @return List of all P2 repositories' statuses
     * @throws IOException if the P2 repositories cannot be found.
     */
    public List<ValidatorStatus> validateRepositories(Consumer<String> progressConsumer) throws IOException {
        cleanP2AgentCache(installDir);
        try {
            File repositoryRoot = new File(installDir, ValidatorUtils.REPOSITORIES_LOCATION);
            // A missing root makes Files.walk inside findRepositories throw an IOException to the
            // caller, while an existing root with no repositories yields an empty status list.
            List<Path> repositories = findRepositories(repositoryRoot);
            if (repositories == null) {
                throw new IllegalArgumentException("There are no repositories in " + repositoryRoot);
            }

            // Synchronized because the parallel stream adds statuses from several threads; the
            // final order follows completion, not discovery.
            List<ValidatorStatus> repositoryStates = Collections.synchronizedList(new ArrayList<>());
            repositories.parallelStream().forEach(r -> {
                updateProgress(progressConsumer, String.format("Start validating repository %s.", r));
                repositoryStates.add(validateRepository(r));
            });
            LOG.info("Repository states after validation: " + repositoryStates);
            return repositoryStates;
        } finally {
            cleanP2AgentCache(installDir);
        }
    }

    private ValidatorStatus validateRepository(Path repositoryDir) {
        // The parent directory's name is used when the repository directory itself has the ECLIPSE
        // name, and the directory's own name is used otherwise. For example, .../bundles/<ECLIPSE>
        // is named bundles and .../bundles/x is named x. This name chooses the list file written
        // below.
        String repositoryName = repositoryDir.getParent().getFileName().toString();
        //for directories like $1710\common\runtime\bundles\eclipse
        if (!repositoryDir.getFileName().toString().equals(ValidatorUtils.ECLIPSE)) {
            //for directories like $1710\common\runtime\bundles\$100_4
            repositoryName = repositoryDir.getFileName().toString();
        }
        // Stays false when any step throws, so a failed check reports the repository as
        // inconsistent.
        boolean consistent = false;
        List<P2InstallableUnit> extraIUs = new ArrayList<>();
        List<P2InstallableUnit> missingIUs = new ArrayList<>();
        List<String> traceMessages = new ArrayList<>();

        try {
            // walk(maxDepth = Infinity)
            List<P2InstallableUnit> iusFromFilesystem;
            // The walk has no depth limit, so the files of a repository nested inside this one are
            // counted here too, while findRepositories also returns the nested one to be validated
            // on its own.
            try (Stream<Path> paths = Files.walk(repositoryDir)) {
                iusFromFilesystem = paths
                    .filter(p -> Files.isRegularFile(p) && !isRepoMetadata(p))
                    .map(p -> {
                        try {
                            return ValidatorUtils.constructInstallableUnitFromIuPath(p);
                        } catch (IOException e1) {
                            // Wrapped because the lambda cannot throw checked exceptions; the
                            // outer catch turns it into a trace message.
                            throw new RuntimeException(e1.getMessage(), e1);
                        }
                    })
                    .sorted()
                    .collect(Collectors.toList());
            }

            // Plain concatenation that adds no separators, so validatorOutputLocation must supply
            // any separators needed between installDir and the repository name.
            String listFile = new StringBuilder()
                    .append(installDir).append(validatorOutputLocation).append(repositoryName).append(ValidatorUtils.IU_FILE_NAME_SUFFIX).append(ValidatorUtils.TXT_EXT).toString();
            String repository = ValidatorUtils.fixSeparatorsAndSurroundWithQuotes(ValidatorUtils.FILE_PREFIX + repositoryDir.toAbsolutePath());
            // Runs the P2 agent against this repository with the query for units that have
            // artifacts and writes the result to listFile, which the next line parses back into
            // units.
            ValidatorUtils.commandLineLaunchP2AgentToListIUs(new File(installDir), QUERY_UNITS_WITH_ARTIFACTS, listFile, "-repository", repository);
            List<P2InstallableUnit> iusFromMetadata = ValidatorUtils.getIUsFromFile(Paths.get(listFile));

            // This comparison is order-sensitive, so it succeeds only if the metadata listing
            // comes back in the same sorted order.
            consistent = iusFromFilesystem.equals(iusFromMetadata);
            if (!consistent) {
                LOG.info("The P2 repository located in '{}' is in inconsistent state. " +
                        "Searching for bundles with IU and artifact ID differencens", repositoryDir);
                // The extras are file-derived units that the metadata listing lacks, and the retry
                // below treats their id and version as artifact coordinates.
                extraIUs = new ArrayList<>(iusFromFilesystem);
                extraIUs.removeAll(iusFromMetadata);
                LOG.info("The following units might have different artifact and IU ids: {}", extraIUs);
                // The extras are removed before the retry so that each one comes back exactly
                // once, either as the unit found by artifact or unchanged.
                iusFromFilesystem.removeAll(extraIUs);
                //Search for the IUs with the same id and version as the artifact in the filesystem
                extraIUs.parallelStream().forEach(iu -> {
                    try {
                        P2InstallableUnit finalIu = getIuFromArtifactIdAndVersion(iu.getId(), iu.getVersion(), listFile, repository);
                        if (finalIu == null) {
                            finalIu = iu;
                        }
                        // Locked because the parallel forEach adds to a plain ArrayList from
                        // several threads.
                        synchronized (iusFromFilesystem) {
                            iusFromFilesystem.add(finalIu);
                        }
                    } catch (IOException | InterruptedException e1) {
                        // An exception here escapes forEach and reaches the outer catch, which
                        // leaves consistent false and leaves extraIUs holding the extras from
                        // before the retry in the returned status.
                        throw new RuntimeException(e1);
                    }
                });
                extraIUs.clear();
                // Parallel additions arrive in arbitrary order, so a null comparator sorts the
                // list by natural ordering again before the second comparison.
                iusFromFilesystem.sort(null);
                consistent = iusFromFilesystem.equals(iusFromMetadata);
            }

            LOG.info("The P2 repository located in '{}' is in consistent state: {}", repositoryDir, consistent);
            if (!consistent) {
                String message = "IUs from the file system: " + iusFromFilesystem;
                LOG.info(message);
                traceMessages.add(message);

                message = "IUs from the P2 metadata: " + iusFromMetadata;
                LOG.info(message);
                traceMessages.add(message);

                // Recomputed from the reconciled list: extras are on disk but not in the metadata,
                // and missing units are in the metadata but not on disk. With disk [a, b] and
                // metadata [b, c], the extras are [a] and the missing units are [c].
                extraIUs = new ArrayList<>(iusFromFilesystem);
                extraIUs.removeAll(iusFromMetadata);
                if (!extraIUs.isEmpty()) {
                    LOG.info("The P2 repository located in '{}' has the following extra installable units in the file system: " +
                            "'{}'", repositoryDir, extraIUs);
                }

                missingIUs = new ArrayList<>(iusFromMetadata);
                missingIUs.removeAll(iusFromFilesystem);
                if (!missingIUs.isEmpty()) {
                    LOG.info("The P2 repository located in '{}' has the following missing installable units from the file system: " +
                            "'{}'", repositoryDir, missingIUs);
                }
            }
        } catch (Exception e) {
            String message = "There was an issue validating the repository located in: " + repositoryDir;
            LOG.error(message, e);
            traceMessages.add(String.format("%s Exception and error message: '%s: %s'", message, e.getClass(), e.getMessage()));
        }

        return new ValidatorStatus(repositoryDir.toString(), consistent,
                extraIUs, missingIUs, traceMessages, ValidatorType.REPOSITORY);

    }

    @Override
    public String getValidatorFolder() {
        return P2_REPO_VALIDATOR;
    }

    private P2InstallableUnit getIuFromArtifactIdAndVersion(final String artifactId, final String artifactVersion,
                                                            final String listFile, final String repository) throws IOException, InterruptedException {
        // Each artifact gets its own output file, so parallel agent runs for different ids or
        // versions do not write to the same file.
        String iuListFile = listFile + "." + artifactId + "_" + artifactVersion;
        ValidatorUtils.commandLineLaunchP2AgentToListIUs(new File(installDir),
                String.format(QUERY_FORMAT_UNIT_WITH_SPECIFIC_ARTIFACT_ID_AND_VERSION, artifactId, artifactVersion), iuListFile, "-repository", repository);
        List<P2InstallableUnit> ius = ValidatorUtils.getIUsFromFile(Paths.get(iuListFile));
        if (ius.isEmpty()) {
            // A null result tells the caller to keep the original file-derived unit.
            LOG.warn("There are no IUs found with the given artifact ID.");
            return null;
        }
        P2InstallableUnit iu = ius.get(0);
        if (ius.size() > 1) {
            LOG.warn("There are more than one IUs with the given artifact ID. Using the first one: {}", iu);
        }
        return iu;
    }

    private boolean isRepoMetadata(final Path p) {
        // Matches the end of the whole path string, so any file whose name ends with these names
        // is skipped, not only the metadata files at the repository root.
        return p.toString().endsWith(ARTIFACTS_METADATA_FILE_NAME + ValidatorUtils.XML_EXT) || p.toString().endsWith(CONTENT_METADATA_FILE_NAME + ValidatorUtils.XML_EXT) ||
                p.toString().endsWith(ARTIFACTS_METADATA_FILE_NAME + ValidatorUtils.JAR_EXT) || p.toString().endsWith(CONTENT_METADATA_FILE_NAME + ValidatorUtils.JAR_EXT);
    }

    public static List<Path> findRepositories(File repositoryRoot) throws IOException {
        // Files.walk includes the root itself, so repositoryRoot can be a repository, and nested
        // repositories are each returned separately.
        try (Stream<Path> paths = Files.walk(repositoryRoot.toPath())) {
            return paths
                .filter(p -> isRepository(p.toFile()))
                .collect(Collectors.toList());
        }
    }

    private static boolean isRepository(File repositoryCandidate) {
        return repositoryCandidate.isDirectory() && containsRepoMetadata(repositoryCandidate);
    }

    private static boolean containsRepoMetadata(File repositoryCandidate) {
        // A repository needs both metadata files in the same format, both XML or both JAR; a mixed
        // pair does not qualify.
        return (new File(repositoryCandidate, ARTIFACTS_METADATA_FILE_NAME + ValidatorUtils.XML_EXT).exists() &&
                new File(repositoryCandidate, CONTENT_METADATA_FILE_NAME + ValidatorUtils.XML_EXT).exists()) ||
                (new File(repositoryCandidate, ARTIFACTS_METADATA_FILE_NAME + ValidatorUtils.JAR_EXT).exists() &&
                        new File(repositoryCandidate, CONTENT_METADATA_FILE_NAME + ValidatorUtils.JAR_EXT).exists());
    }
}
