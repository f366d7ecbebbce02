/*
 * Feeds NewsParser article documents and checks the IconInfo items it builds, whose fields do not
 * match their elements: code is the article's 1-based position, url holds the title, title the
 * lead, mimeType the body, updatedAt the date and fileName the thumbnail URL. parseArticles reads
 * a list and returns null when the document is cut off; parseArticle reads a single article.
 */
package com.syviria.tp.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syviria.tp.models.IconInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class NewsParserTest {

    private static InputStream in(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsTheArticleList() {
        Vector<IconInfo> items = new NewsParser().parseArticles(in("<articles><article>"
                + "<title>Mróz</title><lead>Będzie zimno</lead>"
                + "<body><![CDATA[<p>Film:</p><iframe src=\"http://127.0.0.1/v\">x</iframe><p>koniec</p>]]></body>"
                + "<date>2026-12-16T12:00:00+0100</date><url>http://127.0.0.1/wiadomosci/123,mroz</url>"
                + "<thumbnail_url>http://127.0.0.1/m.jpg</thumbnail_url></article>"
                + "<article><title>Odwilż</title></article></articles>"));
        assertEquals(2, items.size());
        IconInfo first = items.get(0);
        assertEquals(1, (int) first.code);
        assertEquals("Mróz", first.url);
        assertEquals("Będzie zimno", first.title);
        // Each iframe in the body becomes a link to its src with the text LINK followed by <BR>,
        // and the iframe's own text is dropped.
        assertEquals("<p>Film:</p><a href=\"http://127.0.0.1/v\">LINK</a><BR><p>koniec</p>", first.mimeType);
        assertEquals(1797418800000L, (long) first.updatedAt);
        // getIndexFromPath gives the number in front of the comma in the url path, 123 here; the
        // relative url in the next test gives 7 the same way.
        assertEquals(123, first.getIndexFromPath());
        assertEquals("http://127.0.0.1/m.jpg", first.fileName);
        assertEquals(2, (int) items.get(1).code);
        assertEquals("Odwilż", items.get(1).url);
    }

    @Test
    public void readsOneArticleWithBadDateAsZero() {
        IconInfo article = new NewsParser().parseArticle(in("<article><title>Mróz</title>"
                + "<date>wczoraj</date><url>/wiadomosci/7,mroz</url></article>"));
        assertEquals("Mróz", article.url);
        assertEquals(0L, (long) article.updatedAt);
        assertEquals(7, article.getIndexFromPath());
    }

    @Test
    public void brokenListGivesNull() {
        // The document stops inside a title, and the list call gives null instead of the items
        // read so far.
        assertNull(new NewsParser().parseArticles(in("<articles><article><title>Mróz")));
    }
}
