/*
 * Checks that cleanP2AgentCache removes the org.eclipse.osgi, org.eclipse.equinox.app and
 * org.eclipse.core.runtime folders under common/runtime/agent/configuration, while it keeps
 * org.eclipse.equinox.simpleconfigurator.
 */
package com.zallador.validator.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractInstallationValidatorTest {

    @Test
    void cleanP2AgentCacheDeletesTheCacheFolders(@TempDir Path dir) throws Exception {
        Path configuration = dir.resolve("common/runtime/agent/configuration");
        String[] caches = { "org.eclipse.osgi", "org.eclipse.equinox.app", "org.eclipse.core.runtime" };
        for (String cache : caches) {
            // The nested bundles/1 folders mean the deletion has to be recursive, not just the
            // removal of empty folders.
            Files.createDirectories(configuration.resolve(cache).resolve("bundles/1"));
        }
        Files.createDirectories(configuration.resolve("org.eclipse.equinox.simpleconfigurator"));

        AbstractInstallationValidator.cleanP2AgentCache(dir.toString());

        for (String cache : caches) {
            assertFalse(Files.exists(configuration.resolve(cache)), cache);
        }
        assertTrue(Files.exists(configuration.resolve("org.eclipse.equinox.simpleconfigurator")));
    }
}
