/*
 * Feeds UpdateParser update documents as UTF-8 bytes and checks the PriceInfo it fills. One test
 * reads a complete document. The other shows that a version which is not a number ends the parse,
 * leaving every later field unset.
 */
package com.syviria.tp.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UpdateParserTest {

    /**
     * A new parser is made on every call, so nothing carries over between tests.
     */
    private static PriceInfo parse(String xml) {
        return new UpdateParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsTheUpdateDocument() {
        // status ON sets active, and version and forceupdateversion become ints. The other fields
        // stay strings as written, including the comma in "6,15". type and link_gp are present in
        // the document but not asserted.
        PriceInfo info = parse("<update><status>ON</status><type>force</type><versiontext>3.3.0</versiontext>"
                + "<version>330</version><text>Nowa wersja</text><link>http://127.0.0.1/app</link>"
                + "<button1text>Pobierz</button1text><button2text>Później</button2text>"
                + "<subscriptionprice>6,15</subscriptionprice><forceupdateversion>300</forceupdateversion>"
                + "<link_gp>http://127.0.0.1/gp</link_gp></update>");
        assertTrue(info.active);
        assertEquals("3.3.0", info.versionText);
        assertEquals(330, info.version);
        assertEquals("Nowa wersja", info.text);
        assertEquals("http://127.0.0.1/app", info.link);
        assertEquals("Pobierz", info.button1Text);
        assertEquals("Później", info.button2Text);
        assertEquals("6,15", info.subscriptionPrice);
        assertEquals(300, info.forceUpdateVersion);
    }

    @Test
    public void versionThatIsNoNumberEndsTheParse() {
        // "trzy" is not a number. versiontext before it is kept, version stays 0, and text after
        // it is never read, so it stays null.
        PriceInfo info = parse("<update><versiontext>3.3.0</versiontext><version>trzy</version><text>Nowa</text></update>");
        assertEquals("3.3.0", info.versionText);
        assertEquals(0, info.version);
        assertNull(info.text);
    }
}
