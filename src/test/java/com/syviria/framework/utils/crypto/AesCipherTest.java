/*
 * Checks that AesCipher round-trips: bytes encrypted under a password decrypt under the same
 * password to exactly the original bytes, with non-ASCII UTF-8 text as both password and data.
 */
package com.syviria.framework.utils.crypto;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {

    @Test
    public void decryptGivesBackWhatWasEncrypted() throws Exception {
        byte[] password = "hasło".getBytes(StandardCharsets.UTF_8);
        byte[] data = "Prognoza na jutro: mróz".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = AesCipher.encryptWithPassword(password, data);
        assertArrayEquals(data, AesCipher.decryptWithPassword(password, encrypted));
    }
}
