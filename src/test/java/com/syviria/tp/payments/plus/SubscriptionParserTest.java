/*
 * Feeds SubscriptionParser small XML documents and checks the SubscriptionResponse fields it
 * fills. The parse helper wraps each set of child elements in one subscription element. The tests
 * pin down four things: the mapping of status texts, the result of isValid, what an empty date
 * leaves behind, and that a date which is not a number stops reading at that element, so later
 * elements keep their unset value.
 */
package com.syviria.tp.payments.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionParserTest {

    /**
     * Encodes the wrapped document as UTF-8 so the parser reads a byte stream. A new parser is
     * made on every call, so no state carries over between tests.
     */
    private static SubscriptionResponse parse(String children) {
        String xml = "<subscription>" + children + "</subscription>";
        return new SubscriptionParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsTheStatus() {
        // All eight elements are present. The dates are epoch milliseconds and come through
        // unchanged as long values, "active" maps to ACTIVE, and "true" in test_period becomes the
        // boolean.
        SubscriptionResponse response = parse("<name>Pogoda PRO</name><status>active</status>"
                + "<purchase_date>1797418800000</purchase_date><expire_date>1799999999000</expire_date>"
                + "<next_payment>1798000000000</next_payment><timestamp>1797418801000</timestamp>"
                + "<operator>PLUS</operator><test_period>true</test_period>");
        assertEquals("Pogoda PRO", response.name);
        assertEquals(SubscriptionResponse.SubscriptionStatus.ACTIVE, response.status);
        assertEquals(1797418800000L, response.purchaseDate);
        assertEquals(1799999999000L, response.expireDate);
        assertEquals(1798000000000L, response.nextPaymentDate);
        assertEquals(1797418801000L, response.timestamp);
        assertEquals("PLUS", response.operator);
        assertTrue(response.testPeriod);
        assertTrue(response.isValid());
    }

    @Test
    public void unknownStatusIsNotValid() {
        // A status text outside the known ones maps to the UNKWNOWN constant, spelled that way in
        // SubscriptionResponse, and such a response is not valid.
        SubscriptionResponse response = parse("<name>Pogoda PRO</name><status>zawieszona</status>");
        assertEquals(SubscriptionResponse.SubscriptionStatus.UNKWNOWN, response.status);
        assertFalse(response.isValid());
    }

    @Test
    public void emptyDateIsSkipped() {
        // An empty expire_date is skipped without failing: the field keeps -1, and the timestamp
        // that follows is still read as 5.
        SubscriptionResponse response = parse("<expire_date></expire_date><timestamp>5</timestamp>");
        assertEquals(-1L, response.expireDate);
        assertEquals(5L, response.timestamp);
    }

    @Test
    public void dateThatIsNoNumberEndsTheParse() {
        // "wczoraj" cannot be read as a long, so parsing stops there. The status read before it
        // stays CANCELED, while purchase_date and the timestamp after it both stay at -1.
        SubscriptionResponse response = parse("<status>canceled</status><purchase_date>wczoraj</purchase_date>"
                + "<timestamp>5</timestamp>");
        assertEquals(SubscriptionResponse.SubscriptionStatus.CANCELED, response.status);
        assertEquals(-1L, response.purchaseDate);
        assertEquals(-1L, response.timestamp);
    }
}
