/*
 * Tests how P2InstallableUnit orders versions and when two units with the same id and version
 * count as equal, depending on their jar locations.
 */
package com.zallador.validator.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.validator.common.P2InstallableUnit.Type;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class P2InstallableUnitTest {

    @Test
    void versionComparatorComparesNumericPartsMissingPartsAndQualifiers() {
        // The parts compare as numbers, so 10 ranks above 9, which a plain string comparison would
        // get wrong.
        assertTrue(compare("1.10.0", "1.9.0") > 0);
        // A missing part counts the same as 0, so 1.0 equals 1.0.0, while 1.0 still ranks below
        // 1.0.1.
        assertEquals(0, compare("1.0", "1.0.0"));
        assertTrue(compare("1.0", "1.0.1") < 0);
        // The qualifier after the three numbers also takes part in the comparison.
        assertTrue(compare("1.0.0.v20200101", "1.0.0.v20190101") > 0);
    }

    @Test
    void equalUnitsNeedOverlappingLocationsOrNoneOnBothSides() {
        Path a = Paths.get("/a.jar");
        Path b = Paths.get("/b.jar");
        assertEquals(unit(Arrays.asList(a, b)), unit(Arrays.asList(b)));
        // The set keeps a single unit, so the hash code must not depend on the locations.
        assertEquals(1, new HashSet<>(Arrays.asList(unit(Arrays.asList(a, b)), unit(Arrays.asList(b)))).size());
        assertNotEquals(unit(Arrays.asList(a)), unit(Arrays.asList(b)));
        // A null location list equals only another null list, in either order of comparison.
        assertEquals(unit(null), unit(null));
        assertNotEquals(unit(null), unit(Arrays.asList(a)));
        assertNotEquals(unit(Arrays.asList(a)), unit(null));
    }

    private static int compare(String version, String other) {
        return new P2InstallableUnit("x", version, Type.BUNDLE)
                .compareToByVersion(new P2InstallableUnit("x", other, Type.BUNDLE));
    }

    private static P2InstallableUnit unit(List<Path> locations) {
        return new P2InstallableUnit("org.foo", "1.0.0", Type.BUNDLE, locations);
    }
}
