/*
 * Stand-in for the installation's p2 director application. The real director belongs to the installation, a host
 * program that cannot be had here; this plain replacement, JDK only, is the Main-Class of the Equinox launcher jar
 * that stubs/install-director.sh puts into an installation. It reads the director's arguments and ignores the others:
 * with -list it writes the p2 units of a repository's content.xml, or of the content.xml entry of its content.jar
 * when it has no content.xml (-repository file:<dir>), or of a profile's newest registry file (-destination
 * <profileDir>) that match the query to the -listFile, one "id=version" a line; with -Dosgi.clean=true it deletes
 * the configuration area's org.eclipse.osgi folder.
 */

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class P2Director {
    /**
     * Only a select(x|...) query is read, with terms joined by && that test for equality against
     * the artifact count, the first artifact's classifier, id or version, or a named property. Any
     * other query throws, whereas the real director's -list takes general p2 query language
     * expressions.
     */
    private static final Pattern QUERY = Pattern.compile("Q:select\\(x\\|(.+)\\)");
    private static final Pattern TERM = Pattern.compile("(!?)\\((x\\.artifacts\\.length"
            + "|x\\.artifacts\\[0\\]\\.(classifier|id|version)|x\\.properties\\['([^']+)'\\])==(\\d+|'[^']*'|true)\\)");
    private static final String PROFILE_REGISTRY = "p2/org.eclipse.equinox.p2.engine/profileRegistry";

    public static void main(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i++) {
            options.put(args[i], args[i + 1]);
        }
        try {
            // Only org.eclipse.osgi is deleted. In Eclipse, osgi.clean also wipes the runtime's
            // other caches, such as the extension registry data.
            if (Boolean.getBoolean("osgi.clean")) {
                delete(Paths.get(options.get("-configuration"), "org.eclipse.osgi"));
            }
            if (options.containsKey("-list")) {
                list(options);
            }
        } catch (Exception e) {
            System.out.println("The director stand-in failed: " + e);
            System.exit(1);
        }
    }

    private static void list(Map<String, String> options) throws Exception {
        Predicate<Element> query = parseQuery(options.get("-list"));
        List<String> lines = new ArrayList<>();
        NodeList units;
        try (InputStream metadata = unitsFile(options)) {
            units = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(metadata)
                    .getElementsByTagName("unit");
        }
        for (int i = 0; i < units.getLength(); i++) {
            Element unit = (Element) units.item(i);
            if (query.test(unit)) {
                lines.add(unit.getAttribute("id") + "=" + unit.getAttribute("version"));
            }
        }
        Path listFile = Paths.get(options.get("-listFile")).toAbsolutePath();
        Files.createDirectories(listFile.getParent());
        Files.write(listFile, lines);
        lines.forEach(System.out::println);
    }

    private static InputStream unitsFile(Map<String, String> options) throws IOException {
        String repository = options.get("-repository");
        // Only a local folder's content.xml, or the content.xml entry of its content.jar, is read.
        // The real director loads repositories through p2, which also handles remote and composite
        // repositories.
        if (repository != null) {
            Path repoDir = Paths.get(repository.replaceFirst("^file:", ""));
            if (Files.exists(repoDir.resolve("content.xml"))) {
                return Files.newInputStream(repoDir.resolve("content.xml"));
            }
            ZipInputStream jar = new ZipInputStream(Files.newInputStream(repoDir.resolve("content.jar")));
            for (ZipEntry entry = jar.getNextEntry(); entry != null; entry = jar.getNextEntry()) {
                if (entry.getName().equals("content.xml")) {
                    return jar;
                }
            }
            jar.close();
            throw new IOException("No content.xml in " + repoDir.resolve("content.jar"));
        }
        String destination = options.get("-destination");
        if (destination == null) {
            throw new IllegalArgumentException("-list needs -repository or -destination");
        }
        Path registry = Paths.get(options.get("-install"), PROFILE_REGISTRY,
                Paths.get(destination).getFileName() + ".profile");
        try (Stream<Path> files = Files.list(registry)) {
            return Files.newInputStream(files.filter(f -> f.getFileName().toString().endsWith(".profile"))
                    .max(Comparator.comparing(f -> f.getFileName().toString()))
                    .orElseThrow(() -> new IOException("No profile file in " + registry)));
        }
    }

    private static Predicate<Element> parseQuery(String query) {
        Matcher select = QUERY.matcher(query);
        if (!select.matches()) {
            throw new IllegalArgumentException("Cannot read the query " + query);
        }
        Predicate<Element> all = unit -> true;
        for (String term : select.group(1).split("&&")) {
            all = all.and(parseTerm(term));
        }
        return all;
    }

    private static Predicate<Element> parseTerm(String term) {
        Matcher m = TERM.matcher(term);
        if (!m.matches()) {
            throw new IllegalArgumentException("Cannot read the query term " + term);
        }
        boolean negated = !m.group(1).isEmpty();
        String artifactAttribute = m.group(3);
        String property = m.group(4);
        String expected = m.group(5).replace("'", "");
        Function<Element, String> value;
        if (artifactAttribute != null) {
            value = unit -> children(unit, "artifacts", "artifact").get(0).getAttribute(artifactAttribute);
        } else if (property != null) {
            value = unit -> children(unit, "properties", "property").stream()
                    .filter(p -> p.getAttribute("name").equals(property))
                    .map(p -> p.getAttribute("value")).findFirst().orElse(null);
        } else {
            value = unit -> String.valueOf(children(unit, "artifacts", "artifact").size());
        }
        return unit -> (artifactAttribute == null || !children(unit, "artifacts", "artifact").isEmpty())
                && negated != expected.equals(value.apply(unit));
    }

    /** The elements named {@code name} inside the unit's own {@code group} element. */
    private static List<Element> children(Element unit, String group, String name) {
        List<Element> found = new ArrayList<>();
        for (Node g = unit.getFirstChild(); g != null; g = g.getNextSibling()) {
            if (g.getNodeName().equals(group)) {
                for (Node c = g.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeName().equals(name)) {
                        found.add((Element) c);
                    }
                }
            }
        }
        return found;
    }

    private static void delete(Path folder) throws IOException {
        if (Files.exists(folder)) {
            try (Stream<Path> paths = Files.walk(folder)) {
                for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
    }
}
