package com.zallador.validator.util;

import com.zallador.validator.common.P2InstallableUnit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class that contains common utility methods
 *
 */
public final class ValidatorUtils {

    private static final Logger LOG = LogManager.getLogger(ValidatorUtils.class);

    public static final String ECLIPSE = "eclipse";

    public static final String IU_ID_VERSION_SEPARATOR = "=";

    public static final String IU_ID_VERSION_FILE_NAME_SEPARATOR = "_";

    public static final String XML_EXT = ".xml";

    public static final String JAR_EXT = ".jar";

    public static final String TXT_EXT = ".txt";

	public static final String ZIP_EXT = ".zip";

    public static final String FILE_PREFIX = "file:";

	public static final String IU_FILE_NAME_SUFFIX = "IU";

    /**
     * These locations are appended to the install directory by string concatenation, hence the
     * leading '/'.
     */
    public static final String JAVA_EXEC_LOCATION = "/jvm/jvm/bin/java";

    public static final String COMMON = "/common";

    public static final String COMMON_RUNTIME = "/common/runtime";

    public static final String AGENT_LOCATION = "/common/runtime/agent";

    public static final String AGENT_CONFIGURATION_LOCATION = "/common/runtime/agent/configuration";

    public static final String BINARY = "binary";

    public static final String FEATURES = "features";

    public static final String PLUGINS = "plugins";

    public static final String AGENT_PLUGINS_LOCATION = "/common/runtime/agent/plugins";

    public static final String REPOSITORIES_LOCATION = "/common/runtime/bundles";

    public static final String DIAGNOSTIC_HOME = "/common/lib/diagnostic-tool";

    public static final String VALIDATOR = "validator";

    public static final String VALIDATOR_HOME = DIAGNOSTIC_HOME + "/" + VALIDATOR;

    public static final String PROFILES_DIR_NAME = "profiles";

    public static final String BUNDLES_INFO_RELATIVE_PATH = "/configuration/org.eclipse.equinox.simpleconfigurator/"
        + "bundles.info";

	public static final String DROPINS = "dropins";

    public static final String LAUNCHER_PREFIX = "org.eclipse.equinox.launcher_";

    /**
     * The trailing '=' makes this match only where the suffix directly precedes the version.
     */
    public static final String FEATURE_ARTIFACT_SUFFIX = ".feature.jar=";

    public static final String PROFILE_ARTIFACT_SUFFIX = ".profile";

    public static final String FEATURE_GROUP_SUFFIX = ".feature.group";

    public static final String BUNDLE_VERSION = "Bundle-Version";

    public static final String PROFILE_ARTIFACT_VERSION = "ProfileArtifactVersion";

    public static final String IMPLEMENTATION_VERSION = "Implementation-Version";

    public static final String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName";

    private ValidatorUtils() {

    }

    /**
     *
     * Cleans the p2 agent cache by launching the p2 director with {@code -Dosgi.clean=true}.
     *
     * @param installDir where the CC installation resides.
     * @return true iff the command completed successfully
     *
     * @throws IOException if the command cannot be executed, e.g. mssing java or the application jar
     * @throws InterruptedException signals another thread that the execution is terminated
     */
    public static boolean cleanP2AgentCache(final File installDir) throws IOException, InterruptedException {
        List<String> commandLine = new ArrayList<>();
        commandLine.add(surroundWithQuotesOnWindows(installDir + JAVA_EXEC_LOCATION));
        // This option is placed before -jar so the JVM receives it as a system property, not the
        // launcher as an argument.
        commandLine.add("-Dosgi.clean=true");
        commandLine.addAll(getCommonP2DirectorCommandLineArgs(installDir));
        int exitCode = executeCommandLine(commandLine, (out) -> {
            LOG.info("Clean cache command resulted in: \n" + out);
        });
        // True only when the director exits with code 0.
        return (exitCode == 0);
    }

    /**
     *
     * Launches the p2 director to list the IUs matching the query into the given list file.
     *
     * @param installDir where the CC installation resides.
     *
     * @throws IOException if the command cannot be executed, e.g. mssing java or the application jar
     * @throws InterruptedException signals another thread that the execution is terminated
     */
    public static void commandLineLaunchP2AgentToListIUs(final File installDir,
        String listQuery, String listFile, String... additionalParams) throws IOException, InterruptedException {
        List<String> commandLine = new ArrayList<>();
        commandLine.add(surroundWithQuotesOnWindows(installDir + JAVA_EXEC_LOCATION));
        commandLine.addAll(getCommonP2DirectorCommandLineArgs(installDir));
        commandLine.addAll(Arrays.asList("-list", listQuery, "-listFile",
            fixSeparatorsAndSurroundWithQuotes(listFile)));
        // Extra parameters are appended verbatim after the list options. listIUsInProfileRegistry
        // uses this to pass -destination.
        for(String additionalParam : additionalParams) {
            commandLine.add(additionalParam);
        }
        // The exit code is not returned. Callers only read the list file afterwards.
        executeCommandLine(commandLine, (out) -> {
            LOG.info("Command resulted in: \n" + out);
        });
    }

    /**
     * Produce the repeated command line args for p2 director.
     *
     * @param installDir where the CC installation resides.
     *
     * @return the surroundWithQuotesOnWindows command line args.
     * @throws IOException if no matching equinox launcher jar file can be found in the plugins directory.
     */
    private static List<String> getCommonP2DirectorCommandLineArgs(final File installDir) throws IOException {
        // -Dosgi.noShutdown=false must stay ahead of -jar to reach the JVM. Everything after the
        // launcher jar is passed to the director application.
        return Arrays.asList("-Dosgi.noShutdown=false", //
            "-jar", surroundWithQuotesOnWindows(findEquinoxLauncherJar(installDir)), //
            "-consoleLog", //
            "-install", surroundWithQuotesOnWindows(installDir + AGENT_LOCATION), //
            "-configuration", surroundWithQuotesOnWindows(installDir + AGENT_CONFIGURATION_LOCATION), //
            "-application", "com.zallador.eclipse.equinox.p2.director");
    }

    public static List<P2InstallableUnit> getIUsFromFile(Path iuFile) throws IOException {
        // Blank lines are skipped. Every other line must read id=version with a non-empty version,
        // since index 1 of the split is read. The result follows P2InstallableUnit natural order.
        try (Stream<String> lines = Files.lines(iuFile)) {
            return lines.filter(p -> !p.trim().isEmpty())
            .map(line -> constructInstallableUnitFromListedIUsWithArtifacts(line))
            .sorted().collect(Collectors.toList());
        }
    }

    public static P2InstallableUnit constructInstallableUnitFromIuPath(Path iuFile) throws IOException {

        String iuFileName = iuFile.getFileName().toString();

        P2InstallableUnit.Type type = getIuTypeFromIuPath(iuFile);

        // Splitting on '_' turns "org.foo_1.0.0.jar" into ["org.foo", "1.0.0.jar"] and gives
        // version "1.0.0". More than two parts means '_' also occurs in the id or version, so the
        // manifest is read instead. The name must contain at least one '_'.
        String[] splitFileName = iuFileName.split(IU_ID_VERSION_FILE_NAME_SEPARATOR);

        // in this case there was more than one '_' char.
        if (splitFileName.length > 2) {
            return getIuFromIuFile(iuFile);
        } else {
            String version = splitFileName[1].replace(JAR_EXT, "");

            return new P2InstallableUnit(splitFileName[0], version, type);
        }
    }

    public static P2InstallableUnit constructInstallableUnitFromListedIUsWithArtifacts(
            String iuIdAndVersion) {

        P2InstallableUnit.Type type = P2InstallableUnit.Type.BUNDLE;

        // For ".feature.jar=" the suffix collapses to "=", so "org.foo.feature.jar=1.0" becomes id
        // "org.foo". A ".feature.group" line keeps that suffix in the id. ".profile" is matched
        // anywhere in the line.
        if (iuIdAndVersion.contains(FEATURE_ARTIFACT_SUFFIX) || iuIdAndVersion.contains(FEATURE_GROUP_SUFFIX)) {
            iuIdAndVersion = getFeatureIdWithoutArtifactSuffix(iuIdAndVersion);
            type = P2InstallableUnit.Type.FEATURE;
        } else if (iuIdAndVersion.contains(PROFILE_ARTIFACT_SUFFIX)) {
            type = P2InstallableUnit.Type.PROFILE_ARTIFACT;
        }

        // Only the first two '='-separated parts are used.
        String[] splitIdAndVersion = iuIdAndVersion.split(IU_ID_VERSION_SEPARATOR);

        return new P2InstallableUnit(splitIdAndVersion[0], splitIdAndVersion[1], type);
    }

    public static P2InstallableUnit.Type getIuTypeFromIuPath(Path iuFile) {
        Path repoPath = iuFile.getParent();

        // The type comes only from the name of the directory that directly holds the file.
        switch (repoPath.getFileName().toString()) {
            case BINARY:
                return P2InstallableUnit.Type.PROFILE_ARTIFACT;
            case FEATURES:
                return P2InstallableUnit.Type.FEATURE;
            case PLUGINS:
                return P2InstallableUnit.Type.BUNDLE;
            default:
                return P2InstallableUnit.Type.UNKNOWN;
        }
    }

    public static P2InstallableUnit getIuFromIuFile(Path iuFile) throws IOException {
        LOG.info("Trying to read the IU version of '{}' from the Manifest", iuFile);

        try (JarFile iuJar = new JarFile(iuFile.toFile())) {
            Manifest iuManifest = iuJar.getManifest();
            // A jar without a manifest is read as one with no version attributes.
            Attributes iuManifestAttributes = iuManifest == null ? new Attributes() : iuManifest.getMainAttributes();

            // The checks below override each other in order: ProfileArtifactVersion wins over
            // Bundle-Version, which wins over Implementation-Version. With none present, the
            // version stays "" and the type UNKNOWN.
            String version = "";
            P2InstallableUnit.Type type = P2InstallableUnit.Type.UNKNOWN;

            String implementationVersion = iuManifestAttributes.getValue(IMPLEMENTATION_VERSION);

            if (implementationVersion != null) {
                // iu is product or feature
                version = implementationVersion;
                type = P2InstallableUnit.Type.FEATURE;
            }

            String bundleVersion = iuManifestAttributes.getValue(BUNDLE_VERSION);

            if (bundleVersion != null) {
                // iu is bundle
                version = bundleVersion;
                type = P2InstallableUnit.Type.BUNDLE;
            }

            String profileArtifactVersion = iuManifestAttributes.getValue(PROFILE_ARTIFACT_VERSION);

            if (profileArtifactVersion != null) {
                // iu is binary
                version = profileArtifactVersion;
                type = P2InstallableUnit.Type.PROFILE_ARTIFACT;
            }

            String iuFileName = iuFile.getFileName().toString();
            // "a_b_1.0.jar" with version "1.0" gives id "a_b". If the manifest version differs
            // from the one in the file name, nothing is removed and the whole file name becomes
            // the id.
            String id = iuFileName.replace(IU_ID_VERSION_FILE_NAME_SEPARATOR + version + JAR_EXT, "");

            return new P2InstallableUnit(id, version, type);
        }
    }

    public static String getBundleName(Path filePath){
        String iuFileName = filePath.getFileName().toString();

        // The file name is returned when the jar cannot be opened or has no manifest or no
        // Bundle-SymbolicName.
        try(JarFile iuJar = new JarFile(filePath.toFile())) {
            Manifest iuManifest = iuJar.getManifest();
            if (iuManifest != null) {
                Attributes iuManifestAttributes = iuManifest.getMainAttributes();

                String fullBundleSymbolicName = iuManifestAttributes.getValue(BUNDLE_SYMBOLIC_NAME);

                if (fullBundleSymbolicName != null) {
                    // Directives after ';' are dropped, so "org.foo;singleton:=true" gives
                    // "org.foo".
                    String bundleSymbolicName = fullBundleSymbolicName.split(";")[0];
                    iuFileName = bundleSymbolicName;
                }
            }
        } catch (IOException e) {
            LOG.error("Error occured while trying to read manifest of file {}. Error {}", filePath, e);
        }
        return iuFileName;
    }

    /**
     * Executes a command based on the given params.
     *
     * @param commandLine the command to execute
     * @param commandOutputConsumer consumer for the command output
     * @return the exit code of running the command.
     *
     * @throws IOException in case the command cannot be run for some reason.
     * @throws InterruptedException if interrupted while waiting for the command to finish
     */
    public static int executeCommandLine(List<String> commandLine, //
        Consumer<String> commandOutputConsumer) throws IOException, InterruptedException {
        LOG.info("Starting execution of command line " + commandLine);

        // Stderr is merged into stdout so one reader drains both streams. Otherwise the child
        // could block on a full stderr pipe that nobody reads.
        Process process = new ProcessBuilder(commandLine).redirectErrorStream(true).start();

        try (BufferedReader stdInput = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String result = "";
            String line = null;
            while ((line = stdInput.readLine()) != null) {
                result += line + System.lineSeparator();
            }
            // A null consumer is allowed. The output is still read to the end, then discarded.
            if (commandOutputConsumer != null) {
                commandOutputConsumer.accept(result);
            }

            // waitFor runs only after stdout has reached end of stream. The consumer therefore
            // always gets the whole output, and the child never stalls on a full pipe while this
            // thread waits.
            int exitCode = process.waitFor();

            LOG.info(String.format("Execution of command line '%s' finished with exit code '%d'.", commandLine,
                exitCode));

            return exitCode;
        }
    }

    /**
     * Find the latest matching equinox launcher jar file in the agent plugins directory.
     *
     * @param installDir where the CC installation resides.
     * @return absolute path of the equinox launcher jar file
     * @throws IOException if no matching equinox launcher jar file can be found.
     */
	public static String findEquinoxLauncherJar(final File installDir) throws IOException {
        final Path agentPluginsDir = Paths.get(installDir.toString(), AGENT_PLUGINS_LOCATION).toAbsolutePath();

        // Depth 1 means only direct children of the plugins directory are matched. The sort uses
        // reversed Path natural order, so with several launchers the lexicographically greatest wins,
        // e.g. launcher_1.6.0.jar before launcher_1.5.0.jar.
        Optional<Path> foundLatestLauncher;
        try (Stream<Path> launchers = Files.find(agentPluginsDir, 1, (path, attr) -> {
            String fileName = path.getFileName().toString();
            return (fileName.startsWith(LAUNCHER_PREFIX) && fileName.endsWith(JAR_EXT));
        })) {
            foundLatestLauncher = launchers.sorted(Comparator.reverseOrder()).findFirst();
        }

        // When no launcher matches, a RuntimeException naming the searched directory is thrown.
        String latestLauncher = foundLatestLauncher
                .orElseThrow(() -> new RuntimeException(
                    "Could not find any 'org.eclipse.equionox.launcher' jar at location: " + agentPluginsDir))
                .toString();

        return fixFileSeparators(latestLauncher);
    }

    /**
     * Replace directory '/' and '\' separators with '\' or '/' based on operating system
     *
     * @param strFilename
     * @return filename with the separators of the current operating system
     *
     */
    public static String fixFileSeparators(String strFilename) {
        // The class matches both '\' and '/'. quoteReplacement is required because the Windows
        // separator '\' would otherwise be read as an escape by replaceAll. On Windows "a/b\c"
        // becomes "a\b\c".
        Pattern p = Pattern.compile("[\\\\/]");

        Matcher m = p.matcher(strFilename);

        strFilename = m.replaceAll(Matcher.quoteReplacement(File.separator));

        return strFilename;
    }

    /**
     * On windows, surround the given command line text with quotation marks
     *
     * @param line the cli string
     * @return the command line wrapped in quotes if needed, or the plain line otherwise
     */
    public static String surroundWithQuotesOnWindows(String line) {
        if (SystemUtils.IS_OS_WINDOWS) {
            return "\"" + line + "\"";
        } else {
            return line;
        }
    }

    /**
     * Fix the strFilename and return it surrounded with quotes on Windows
     * @param strFilename
     * @return
     */
    public static String fixSeparatorsAndSurroundWithQuotes(String strFilename) {
        String newFileName = fixFileSeparators(strFilename);
        return surroundWithQuotesOnWindows(newFileName);
    }

    /**
     * Lists the bundles from the <i>bundles.info</i> of the specified profile.
     * @param installDir the product installation directory
     * @param profileName the profile name
     * @return the list of installable units
     */
    public static List<P2InstallableUnit> listBundlesFromBundlesInfo(String installDir, String profileName)
            throws IOException {
        Path profileDir = getProfileDirectory(installDir, profileName);

        Path bundlesInfoPath = Paths.get(profileDir.toString(), BUNDLES_INFO_RELATIVE_PATH);

        List<P2InstallableUnit> installableUnits = new ArrayList<>();
        try (Stream<String> lines = Files.lines(bundlesInfoPath)) {
            // Lines starting with '#' are skipped. Other lines need exactly five comma-separated
            // fields, read as id, version and location first; any other field count is logged and
            // the line is ignored.
            lines.filter(line -> !line.startsWith("#")).forEach(line -> {
                String[] splittedLine = line.split(",");

                if (splittedLine.length != 5) {
                    LOG.error("Bundles info not correct for line '{}'", line);
                } else {
                    String originalString = splittedLine[2];
                    // Every "../" is removed and the rest is rooted at "/", so
                    // "../../common/x.jar" becomes "/common/x.jar".
                    Path strippedPath = Paths.get("/", originalString.replaceAll("\\.\\./", ""));

                    Path original = Paths.get(originalString);

                    Path relativeToProfile = profileDir.resolve(original).normalize();

                    Path relativeToInstallDir = Paths.get(installDir).resolve(original).normalize();

                    // This resolves against the process working directory, not the install
                    // directory.
                    Path absolutePath = original.toAbsolutePath();

                    // This is null when the profile-relative file does not exist; it is then left
                    // out of the candidates.
                    Path realPath = getRealPath(relativeToProfile);

                    List<Path> paths = new ArrayList<>(
                            Arrays.asList(original, relativeToInstallDir, relativeToProfile, absolutePath, strippedPath));

                    if (realPath != null) {
                        paths.add(realPath);
                    }

                    installableUnits.add(new P2InstallableUnit(splittedLine[0], splittedLine[1],
                            P2InstallableUnit.Type.BUNDLE, paths,
                            profileName, getRepoNameFromPath(original), getIuIdFromIuPath(original)));
                }
            });
            // Sorting happens once all lines are added. forEach writes into this shared list, so
            // the stream must stay sequential.
            Collections.sort(installableUnits);
        }
        return installableUnits;
    }

    /**
     * Returns null instead of throwing when the path cannot be resolved, e.g. because it does not
     * exist.
     */
    public static Path getRealPath(Path path) {
        Path realPath = null;
        try {
            realPath = path.toRealPath();
        } catch (IOException e) {
            LOG.debug("Real path cannot be retrieved for {} ", path);
        }
        return realPath;
    }

    public static Path getProfileDirectory(String installDir, String profileName) {
        return Paths.get(installDir, PROFILES_DIR_NAME, profileName);
    }


    public static List<Path> getParentLocations(List<Path> locations) {
        return locations.stream().map(p -> p.getParent()).collect(Collectors.toList());
    }

    public static String getRepoNameFromPath(Path bundleLocation) {
        if(bundleLocation == null) {
            LOG.warn("The input bundleLocation is null");
            return null;
        }

        Path repoPath = bundleLocation.getParent();

        if(repoPath == null) {
            LOG.debug("The input bundleLocation '{}' does not have a parent", bundleLocation);
            // A bare file name is returned as its own repository name.
            return bundleLocation.getFileName().toString();
        }

        // outside dropins, the repository name is taken two levels above the file's directory
        if(!repoPath.endsWith(DROPINS) && repoPath.getNameCount() > 2) {
            // For "a/repo/eclipse/plugins/x.jar" this yields "repo". Inside dropins, the name
            // "dropins" itself is returned.
            repoPath = repoPath.getParent().getParent();
        }

        return repoPath.getFileName().toString();
    }

    public static P2InstallableUnit getUnitWithHighestVersion(List<P2InstallableUnit> ius) {
        // The caller's list is sorted in place by version, and the last element is the highest.
        // The list must be mutable and non-empty.
        ius.sort(P2InstallableUnit.getVersionComparator());
        return ius.get(ius.size() - 1);
    }

    public static String getIuIdFromIuPath(Path iuPath) {
        String iuFileName = iuPath.getFileName().toString();
        // Only the text before the first '_' is kept: "org.foo_1.0.jar" gives "org.foo".
        String[] splitFileName = iuFileName.split(IU_ID_VERSION_FILE_NAME_SEPARATOR);
        return splitFileName[0];
    }

    public static List<P2InstallableUnit> listIUsInProfileRegistry(String installDir, String profileName,
            Map<String, List<Path>> IuFilePaths, String listQuery, String validatorOutputLocation, List<String> exceptionIUs)
            throws IOException, InterruptedException {
        // For profile "P" the file is <installDir>/<validatorOutputLocation>/PIU.txt.
        Path listFile = Paths.get(installDir, validatorOutputLocation, profileName + IU_FILE_NAME_SUFFIX + TXT_EXT);

        return listIUsInProfileRegistry(installDir, profileName, IuFilePaths, listQuery, listFile, exceptionIUs);
    }

    /**
     * List the list of IUs from the profile registry
     * @param installDir
     * @param profileName
     * @param IuFilePaths
     * @param listQuery
     * @param listFile
     * @param exceptionIUs
     * @return
     * @throws IOException
     * @throws InterruptedException
     */
    public static List<P2InstallableUnit> listIUsInProfileRegistry(String installDir, String profileName,
            Map<String, List<Path>> IuFilePaths, String listQuery, Path listFile, List<String> exceptionIUs)
            throws IOException, InterruptedException {
        Path profilePath = getProfileDirectory(installDir, profileName);

        // -destination points the director at this profile's directory. The list file is read
        // afterwards whatever the exit code.
        commandLineLaunchP2AgentToListIUs(new File(installDir), listQuery, listFile.toString(), "-destination",
                profilePath.toString());

        // Exception IUs are matched against the exact id.
        List<P2InstallableUnit> installableUnits = getIUsFromFile(listFile).stream()
                .filter(u -> !exceptionIUs.contains(u.getId())).sorted().collect(Collectors.toList());

        for (P2InstallableUnit unit : installableUnits) {
            // remove '.feature.group' in the jar name
            String fullJarName = getFeatureIdWithoutGroupSuffix(unit.getId()) + IU_ID_VERSION_FILE_NAME_SEPARATOR
                + unit.getVersion() + JAR_EXT;

            // Keys are names from getBundleName. A key matches on the exact id, or by ending with
            // the jar name when it fell back to a file name. Empty keys never match. If several
            // keys match, HashMap order decides which one is taken.
            List<Path> unitLocation = IuFilePaths.entrySet().stream()
                    .filter(e -> !e.getKey().isEmpty()
                    && (e.getKey().equals(unit.getId()) || e.getKey().endsWith(fullJarName)))
                    .map(e -> e.getValue())
                    .findFirst()
                    .orElse(null);

            // Locations become null when nothing matched. The repository name is set only on a
            // match and taken from the first path.
            unit.setLocations(unitLocation);
            unit.setInstalledProfile(profileName);

            if (unitLocation != null) {
                unit.setRepositoryName(getRepoNameFromPath(unitLocation.get(0)));
            }
        }

        return installableUnits;
    }

    /**
     * Get file paths of jar files in installation directory.
     *
     * @param installDir Installation directory to get file paths.
     * @param validatorOutputLocation Output folder of validator.
     * @param outputFileName The filename to write the paths to.
     * @param pathContentToSkip Path content to skip, jars with this path content will not be added in the map
     * @return Jar file paths of the given installation directory
     * @throws IOException
     */
    public static Map<String, List<Path>> getFilePathsOfJarsInInstallDir(String installDir, String validatorOutputLocation,
            String outputFileName, String pathContentToSkip) throws IOException {

        Map<String, List<Path>> IuFilePaths = new HashMap<>();

        // The walk starts at the real path of installDir. The agent directory below that real path
        // is excluded by prefix, and any path containing pathContentToSkip anywhere is excluded.
        Path realInstallDir = Paths.get(installDir).toRealPath();
        try (Stream<Path> paths = Files.walk(realInstallDir)) {
            paths.filter(p -> !p.startsWith(Paths.get(realInstallDir.toString(), AGENT_LOCATION)))
                .filter(p -> !p.toString().contains(pathContentToSkip))
                .filter(p -> Files.isRegularFile(p))//
                .filter(p -> p.toString().endsWith(ValidatorUtils.JAR_EXT))//
                .forEach(p -> {
                    String bundleName = getBundleName(p);
                    // Jars with the same bundle name share one list, in walk order.
                    IuFilePaths.compute(bundleName, (k, v) -> {
                        if (v == null) {
                            return new ArrayList<>(Arrays.asList(p));
                        } else {
                            v.add(p);
                            return v;
                        }
                    });
                });
        }

        LOG.debug("IU files path: " + IuFilePaths);


        Path outputFile = Paths.get(installDir, validatorOutputLocation, outputFileName + TXT_EXT);

        writeIUPathsToFile(outputFile, IuFilePaths);

        return IuFilePaths;
    }

    private static void writeIUPathsToFile(Path outputFile, Map<String, List<Path>> IuFilePaths) throws IOException {

        // Create directory if not exists
        File parentDir = outputFile.getParent().toFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile.toString()))) {

            for (Map.Entry<String, List<Path>> IuFilePath : IuFilePaths.entrySet()) {

                String filePathAsString = IuFilePath.getValue().stream()
                    .map(i -> i.toString())
                    .collect(Collectors.joining(System.lineSeparator()));

                // Each entry is written as "key=" on its own line, then "{ p1<newline>p2 }".
                writer.write(IuFilePath.getKey() + IU_ID_VERSION_SEPARATOR);
                writer.write(System.lineSeparator());

                writer.write("{ " + filePathAsString + " }");
                writer.write(System.lineSeparator());
            }
        }
    }

    /**
     * Removes the '.feature.jar' from the id string in case its a feature artifact.
     *
     * @param iuIdAndVersion the complete string with id and version
     * @return the (possible) stripped id string
     */
    private static String getFeatureIdWithoutArtifactSuffix(String iuIdAndVersion) {
        String strippedId = iuIdAndVersion;

        if (iuIdAndVersion.contains(FEATURE_ARTIFACT_SUFFIX)) {
            // Every occurrence is replaced: "org.foo.feature.jar=1.0" becomes "org.foo=1.0".
            strippedId = iuIdAndVersion.replace(FEATURE_ARTIFACT_SUFFIX, IU_ID_VERSION_SEPARATOR);
        }

        return strippedId;
    }

    /**
     * Removes the '.feature.group' from the id string in case its a feature group.
     *
     * @param iuIdAndVersion the complete string with id and version
     * @return the (possible) stripped id string
     */
    private static String getFeatureIdWithoutGroupSuffix(String iuIdAndVersion) {
        String strippedId = iuIdAndVersion;

        if (iuIdAndVersion.contains(FEATURE_GROUP_SUFFIX)) {
            // "org.foo.feature.group" becomes "org.foo".
            strippedId = iuIdAndVersion.replace(FEATURE_GROUP_SUFFIX, "");
        }

        return strippedId;
    }
}
