/*
 * Describes one p2 installable unit by id, version and type, plus optional locations, installed
 * profile, repository name and an id taken from a file name. Equality uses id, version and
 * overlapping locations, while hashCode uses only id and version, so units that are equal always
 * hash alike. The natural order is id, then version as a plain string, then type.
 * getVersionComparator instead compares dot-separated segments numerically.
 */
package com.zallador.validator.common;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

public class P2InstallableUnit implements Comparable<P2InstallableUnit> {
    /**
     * An instance field, so each unit builds its own comparator; compareTo delegates to it.
     */
    private Comparator<P2InstallableUnit> ID_VERSION_TYPE_COMPARATOR = getComparator();

    public static enum Type {
        FEATURE, BUNDLE, PROFILE_ARTIFACT, CONFIGURATION_UNIT, UNKNOWN
    }

    private final String id;
    private final String version;

    private final Type type;
    private List<Path> locations;

    private String installedProfile;
    private String repositoryName;

    private String idFromFileName;

    /**
     * Each wider constructor chains to the narrower one and sets one more optional field.
     */
    public P2InstallableUnit(String id, String version, Type type) {
        this.id = id;
        this.version = version;
        this.type = type;
    }

    public P2InstallableUnit(String id, String version, Type type, List<Path> locations) {
        this(id, version, type);
        this.locations = locations;
    }

    public P2InstallableUnit(String id, String version, Type type, List<Path> locations, String installedProfile) {
        this(id, version, type, locations);
        this.installedProfile = installedProfile;
    }

    public P2InstallableUnit(String id, String version, Type type, List<Path> locations, String installedProfile,
            String repositoryName) {
        this(id, version, type, locations, installedProfile);
        this.repositoryName = repositoryName;
    }

    public P2InstallableUnit(String id, String version, Type type, List<Path> locations, String installedProfile,
            String repositoryName, String idFromFileName) {
        this(id, version, type, locations, installedProfile, repositoryName);
        this.idFromFileName = idFromFileName;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public Type getType() {
        return type;
    }

    public String getInstalledProfile() {
        return installedProfile;
    }

    public void setInstalledProfile(String installedProfile) {
        this.installedProfile = installedProfile;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public String getIdFromFileName() {
        return idFromFileName;
    }

    public void setIdFromFileName(String idFromFileName) {
        this.idFromFileName = idFromFileName;
    }

    public List<Path> getLocations() {
        return locations;
    }

    public void setLocations(List<Path> locations) {
        this.locations = locations;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder(P2InstallableUnit.class.getSimpleName());

        stringBuilder.append(" [id=" + id);
        stringBuilder.append(", version=" + version);
        stringBuilder.append(", locations=" + locations);
        stringBuilder.append(", type=" + type);

        // Profile and repository name are printed only when non-empty. idFromFileName is never
        // printed.
        if (installedProfile != null && !installedProfile.isEmpty()) {
            stringBuilder.append(", installedProfile=" + installedProfile);
        }

        if (repositoryName != null && !repositoryName.isEmpty()) {
            stringBuilder.append(", repositoryName=" + repositoryName);
        }

        stringBuilder.append("]");

        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Type and locations are left out because equals ignores type and matches locations by
        // overlap, which a hash cannot reflect.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        P2InstallableUnit other = (P2InstallableUnit) obj;

        // Type is not compared, so units that differ only in type but share id, version and a
        // location are equal.
        return idEquals(other) && versionEquals(other) && locationEquals(other);
    }

    public boolean idEquals(P2InstallableUnit other) {
        if (id == null && other.id != null) {
            return false;
        } else if (!id.equals(other.id)) {
            return false;
        }

        return true;
    }

    public boolean versionEquals(P2InstallableUnit other) {
        if (version == null && other.version != null) {
            return false;
        } else if (!version.equals(other.version)) {
            return false;
        }
        return true;
    }

    public boolean locationEquals(P2InstallableUnit other) {
        // Exactly one null list means not equal, while two null lists count as equal.
        if ((locations == null && other.locations != null) || (locations != null && other.locations == null)) {
            return false;
        }
        if ((locations != null && other.locations != null)
                && locations.stream().distinct().filter(other.locations::contains).count() == 0) {
            return false;
        }

        return true;
    }

    @Override
    public int compareTo(P2InstallableUnit o) {
        return ID_VERSION_TYPE_COMPARATOR.compare(this, o);
    }

    /**
     * Type is compared in enum declaration order, FEATURE first and UNKNOWN last.
     */
    private static Comparator<P2InstallableUnit> getComparator() {
        return Comparator.comparing(P2InstallableUnit::getId).thenComparing(P2InstallableUnit::getVersion)
                .thenComparing(P2InstallableUnit::getType);
    }

    public int compareToByVersion(P2InstallableUnit o) {
        return getVersionComparator().compare(this, o);
    }

    /**
     * Compares segment by segment as integers: "1.2.10" beats "1.2.9" because 10 > 9, and "1.0"
     * equals "1.0.0" because missing segments count as 0.
     */
    public static Comparator<P2InstallableUnit> getVersionComparator() {
        return (x, y) -> {
            String[] thisVersionParts = x.getVersion().split("\\.");
            String[] otherVersionParts = y.getVersion().split("\\.");

            int length = Math.max(thisVersionParts.length, otherVersionParts.length);
            for (int i = 0; i < length; i++) {
                try {
                    // Integer.parseInt throws for non-numeric segments and for values outside the
                    // int range, and either case falls through to the string comparison below.
                    int thisPart = i < thisVersionParts.length ? Integer.parseInt(thisVersionParts[i]) : 0;
                    int thatPart = i < otherVersionParts.length ? Integer.parseInt(otherVersionParts[i]) : 0;
                    if (thisPart < thatPart) {
                        return -1;
                    }
                    if (thisPart > thatPart) {
                        return 1;
                    }
                } catch (NumberFormatException e) {
                    // handle string version aspects such as alpha, beta or RC.
                    String thisString = i < thisVersionParts.length ? thisVersionParts[i] : "0";
                    String thatString = i < otherVersionParts.length ? otherVersionParts[i] : "0";
                    // The first segment that fails to parse decides the whole result, and later
                    // segments are ignored. For example, "1.0.RC1" against "1.0.beta" compares
                    // "RC1" with "beta", and uppercase sorts before lowercase, so the result is
                    // negative.
                    return thisString.compareTo(thatString);
                }
            }
            return 0;
        };
    }
}
