package com.syviria.framework.utils.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5HashTest {

    @Test
    public void givesTheHexDigest() throws Exception {
        // RFC 1321 test vector; its second byte (01) shows the zero padding.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Hash.md5Hex("abc"));
    }
}
