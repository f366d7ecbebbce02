/*
 * Checks that InstallationId writes the id it returns into a file in the given directory and
 * returns that same id on a second call.
 */
package com.syviria.framework.utils.device;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class InstallationIdTest {

    /**
     * Each test gets a new empty folder, so the first call finds no installation file from an
     * earlier run.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keepsOneIdInItsFile() throws Exception {
        File dir = folder.getRoot();
        String id = InstallationId.getInstallationId(dir);
        File file = new File(dir, InstallationId.INSTALLATION_FILE_NAME);
        assertEquals(id, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(id, InstallationId.getInstallationId(dir));
    }
}
