/*
 * Builds test installations on disk in the layout the validator reads: repositories under
 * common/runtime/bundles/<repo>/eclipse with plugins and features jars plus content.xml and
 * artifacts.xml, and profiles with a bundles.info under profiles/<name> and a registry file under
 * common/runtime/agent/p2. The constructor must run first, because it runs install-director.sh
 * into the folder. Instance methods write files and return this, so calls chain. The static
 * helpers build the XML unit snippets and bundles.info lines that content and profile write out.
 * Tests usually start from consistent and then call profile again for p2, which replaces that
 * profile's files because write overwrites.
 */
package com.zallador.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zallador.validator.common.P2InstallableUnit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

/** Builds a small p2 installation in a folder, with the director stand-in put in as a user does. */
public final class Installation {
    /**
     * featureUnits puts GROUP on every feature's group unit, and consistent adds PATCH only to the
     * patch feature's group unit.
     */
    public static final String GROUP = "org.eclipse.equinox.p2.type.group";
    public static final String PATCH = "org.eclipse.equinox.p2.type.patch";

    public final Path dir;

    public Installation(Path dir) throws IOException, InterruptedException {
        this.dir = dir;
        // inheritIO sends the script's output to the test log, and the test fails unless the
        // script exits with 0.
        Process install = new ProcessBuilder("bash", "stubs/install-director.sh", dir.toString()).inheritIO().start();
        assertEquals(0, install.waitFor());
    }

    /**
     * Two profiles p1 and p2 that both hold org.foo 1.0.0, org.bar 2.0.0, the feature org.feat and its patch, all
     * from the repository repo1, whose content.xml lists exactly its jars.
     */
    public static Installation consistent(Path dir) throws IOException, InterruptedException {
        Installation installation = new Installation(dir).bundle("repo1", "org.foo", "1.0.0")
                .bundle("repo1", "org.bar", "2.0.0").feature("repo1", "org.feat").feature("repo1", "org.feat.patch");
        // This gives six units in all: the two bundles, then a jar unit and a group unit for each
        // of the two features.
        String[] units = { unit("org.foo", "1.0.0"), unit("org.bar", "2.0.0"), featureUnits("org.feat", ""),
                featureUnits("org.feat.patch", property(PATCH, "true")) };
        installation.content("repo1", units);
        // Only the two bundles go into bundles.info, while the feature units appear only in
        // content.xml and the registry files.
        String[] lines = { line("repo1", "org.foo", "1.0.0"), line("repo1", "org.bar", "2.0.0") };
        return installation.profile("p1", lines, units).profile("p2", lines, units);
    }

    public Path repository(String name) {
        // For example, repository("repo1") gives <dir>/common/runtime/bundles/repo1/eclipse.
        return dir.resolve("common/runtime/bundles/" + name + "/eclipse");
    }

    /** A jar in the repository's plugins folder, with the bundle's manifest. */
    public Installation bundle(String repo, String id, String version) throws IOException {
        // For example, the file is plugins/org.foo_1.0.0.jar, the id and version joined by one
        // underscore.
        jar(repository(repo).resolve("plugins/" + id + "_" + version + ".jar"), id, version);
        return this;
    }

    /** A feature jar at version 1.0.0, which has no bundle manifest. */
    public Installation feature(String repo, String id) throws IOException {
        jar(repository(repo).resolve("features/" + id + "_1.0.0.jar"), null, null);
        return this;
    }

    public static void jar(Path file, String symbolicName, String version) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (symbolicName != null) {
            // The symbolic name carries the ";singleton:=true" directive, so the header value is
            // not the bare id.
            manifest.getMainAttributes().putValue("Bundle-SymbolicName", symbolicName + ";singleton:=true");
            manifest.getMainAttributes().putValue("Bundle-Version", version);
        }
        Files.createDirectories(file.getParent());
        // Closing at once leaves a jar whose only content is the manifest.
        new JarOutputStream(Files.newOutputStream(file), manifest).close();
    }

    public Installation content(String repo, String... units) throws IOException {
        write(repository(repo).resolve("content.xml"), "<repository><units>" + String.join("", units) + "</units></repository>");
        // The artifact list is always empty, so only content.xml carries the unit data.
        write(repository(repo).resolve("artifacts.xml"), "<repository><artifacts/></repository>");
        return this;
    }

    /** The profile's bundles.info and its profile registry file. */
    public Installation profile(String name, String[] bundlesInfoLines, String... units) throws IOException {
        // The file is the "#version=1" header, then one line per bundle, ending with a newline.
        write(dir.resolve("profiles/" + name + "/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info"),
                "#version=1\n" + String.join("\n", bundlesInfoLines) + "\n");
        write(dir.resolve("common/runtime/agent/p2/org.eclipse.equinox.p2.engine/profileRegistry/" + name
                + ".profile/1700000000000.profile"), "<profile><units>" + String.join("", units) + "</units></profile>");
        return this;
    }

    public static String line(String repo, String id, String version) {
        // For example, line("repo1", "org.foo", "1.0.0") gives
        // "org.foo,1.0.0,../../common/runtime/bundles/repo1/eclipse/plugins/org.foo_1.0.0.jar,4,false",
        // the five bundles.info fields of name, version, location, start level and started flag.
        return String.join(",", id, version,
                "../../common/runtime/bundles/" + repo + "/eclipse/plugins/" + id + "_" + version + ".jar", "4", "false");
    }

    public static String unit(String id, String version) {
        // A plain bundle unit has no properties and one osgi.bundle artifact with the same id and
        // version.
        return unit(id, version, "", artifact("osgi.bundle", id, version));
    }

    public static String unit(String id, String version, String properties, String artifacts) {
        return "<unit id='" + id + "' version='" + version + "'><properties>" + properties + "</properties><artifacts>"
                + artifacts + "</artifacts></unit>";
    }

    public static String artifact(String classifier, String id, String version) {
        return "<artifact classifier='" + classifier + "' id='" + id + "' version='" + version + "'/>";
    }

    public static String property(String name, String value) {
        return "<property name='" + name + "' value='" + value + "'/>";
    }

    /** A feature's jar unit and its group unit, at version 1.0.0. */
    public static String featureUnits(String id, String groupProperties) {
        // For example, featureUnits("org.feat", "") gives org.feat.feature.jar, with an
        // org.eclipse.update.feature artifact named org.feat, and org.feat.feature.group, with the
        // GROUP property and no artifacts.
        return unit(id + ".feature.jar", "1.0.0", "", artifact("org.eclipse.update.feature", id, "1.0.0"))
                + unit(id + ".feature.group", "1.0.0", property(GROUP, "true") + groupProperties, "");
    }

    /** The units as "id=version", in their order. */
    public static List<String> units(Collection<P2InstallableUnit> units) {
        // The order follows the collection's iteration order, so tests can compare lists exactly.
        return units.stream().map(u -> u.getId() + "=" + u.getVersion()).collect(Collectors.toList());
    }

    public static void write(Path file, String text) throws IOException {
        // Missing parent folders are created, and an existing file is truncated and replaced.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
