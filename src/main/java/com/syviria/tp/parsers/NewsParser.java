/*
 * Reads article XML into IconInfo records using Android SAX element listeners. parseArticles takes
 * a document whose root is articles and returns one IconInfo per article, numbered from 1 in
 * document order. parseArticle takes a document whose root is a single article and returns its
 * record. Both register the same child mappings: title goes to url, lead to title, body to
 * mimeType after stripIframes turns embedded iframes into links, date to updatedAt, url to
 * resourcePath and thumbnail_url to fileName. Both share the items and currentItem fields and one
 * SimpleDateFormat, so calls on one instance must not overlap.
 */
package com.syviria.tp.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.syviria.tp.models.IconInfo;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.xml.sax.Attributes;

public class NewsParser  {

    private static final boolean DEBUG = false;
    private static final String TAG = "NewsParser";

    private static String ARTICLES = "articles";
    private static String ARTICLE = "article";
    private static String TITLE = "title";
    private static String LEAD = "lead";
    private static String BODY = "body";
    private static String DATE = "date";
    private static String URL = "url";
    private static String THUMBNAIL_URL = "thumbnail_url";

    /**
     * Collected records, replaced at the start of each parse call.
     */
    private Vector<IconInfo> items;
    /**
     * Record being filled; parseArticle returns its value once parsing ends.
     */
    private IconInfo currentItem;
    /**
     * The pattern needs an offset such as +0200 after the seconds, as in
     * "YYYY-MM-DDTHH:MM:SS+0200"; text without one fails to parse and leaves updatedAt at 0.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Returns the articles in document order, or null if Xml.parse throws, for example on
     * malformed XML.
     */
    public Vector<IconInfo> parseArticles(InputStream in) {
        items = new Vector<IconInfo>();

        RootElement root = new RootElement(ARTICLES);
        Element item = root.getChild(ARTICLE);

        item.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                currentItem = new IconInfo();
                // The code is the 1-based position: items.size() before this article is added,
                // plus one, so the third article gets 3.
                currentItem.code = items.size() + 1;
            }
        });
        item.setEndElementListener(new EndElementListener() {
            public void end() {
                // A record is added only at the article's end, after all its child listeners have
                // run.
                if(currentItem != null)
                    items.add(currentItem);
            }
        });

        item.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                try {
                    // Null text is stored as an empty string.
                    body = (body == null) ? "" : body;
                    currentItem.url = body;


                } catch (Exception e) {
                }
            }
        });
        item.getChild(LEAD).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                try {
                    body = (body == null) ? "" : body;
                    currentItem.title = body;


                } catch (Exception e) {
                }
            }
        });
        item.getChild(BODY).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                try {
                    body = (body == null) ? "" : body;
                    // The body HTML is stored only after stripIframes has rewritten it.
                    currentItem.mimeType = stripIframes(body);


                } catch (Exception e) {
                }
            }
        });
        item.getChild(DATE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Preset to 0, so a date that fails to parse yields 0 instead of an earlier value;
                // on success both branches store the same parsed epoch millis.
                currentItem.updatedAt = new Long(0);
                try {
                    Date mDate = dateFormat.parse(body);

                    if(body.length() > 20) {
                        String tzHours = body.substring(20, 22);
                        boolean positive = (body.indexOf('+') != -1) ? true : false;

                        Integer tzOffset = 0;
                        if(positive) {
                            try {
                                tzOffset = Integer.parseInt(tzHours);
                            } catch (Exception e) { }
                        }

                        currentItem.updatedAt = mDate.getTime();
                    } else {
                        currentItem.updatedAt = mDate.getTime();
                    }

                } catch (Exception e) {
                }
            }
        });
        item.getChild(URL).setEndTextElementListener(new EndTextElementListener() {
            public void end(String url) {
                try {
                    // The url element goes to resourcePath and thumbnail_url to fileName, both
                    // unchanged and with no null-to-empty conversion.
                    currentItem.resourcePath = url;


                } catch (Exception e) {
                }
            }
        });
        item.getChild(THUMBNAIL_URL).setEndTextElementListener(new EndTextElementListener() {
            public void end(String thumbnail) {
                try {
                    currentItem.fileName = thumbnail;


                } catch (Exception e) {
                }
            }
        });

        try {
            Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Throwable tt) {
            // Malformed XML, or a listener exception that escapes, returns null instead of a
            // partial list.
            return null;
        }

        return items;
    }

    /**
     * Uses the same mappings with article itself as the root. Nothing is ever added to items, so
     * the record's code is always 1; the result is currentItem after parsing, or null if Xml.parse
     * throws.
     */
    public IconInfo parseArticle(InputStream in) {
        items = new Vector<IconInfo>();

        RootElement root = new RootElement(ARTICLE);
        Element item = root;

        item.setStartElementListener(new StartElementListener() {

            public void start(Attributes attributes) {
                currentItem = new IconInfo();
                currentItem.code = items.size() + 1;
            }
        });
        item.setEndElementListener(new EndElementListener() {

            // Nothing needs collecting at the end, because the single record is returned directly.
            public void end() {
            }
        });

        item.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                try {
                    body = (body == null) ? "" : body;
                    currentItem.url = body;


                } catch (Exception e) {
                }
            }
        });
        item.getChild(LEAD).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                try {
                    body = (body == null) ? "" : body;
                    currentItem.title = body;


                } catch (Exception e) {
                }
            }
        });
        item.getChild(BODY).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                try {
                    body = (body == null) ? "" : body;
                    currentItem.mimeType= stripIframes(body);


                } catch (Exception e) {
                }
            }
        });
        item.getChild(DATE).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                // As in parseArticles: 0 on a parse failure, otherwise the parsed epoch millis.
                currentItem.updatedAt = new Long(0);
                try {
                    Date mDate = dateFormat.parse(body);

                    if(body.length() > 20) {
                        String tzHours = body.substring(20, 22);
                        boolean positive = (body.indexOf('+') != -1) ? true : false;

                        Integer tzOffset = 0;
                        if(positive) {
                            try {
                                tzOffset = Integer.parseInt(tzHours);
                            } catch (Exception e) { }
                        }

                        currentItem.updatedAt = mDate.getTime();
                    } else {
                        currentItem.updatedAt = mDate.getTime();
                    }

                } catch (Exception e) {
                }
            }
        });
        item.getChild(URL).setEndTextElementListener(new EndTextElementListener() {

            public void end(String url) {
                try {
                    currentItem.resourcePath = url;


                } catch (Exception e) {
                }
            }
        });
        item.getChild(THUMBNAIL_URL).setEndTextElementListener(new EndTextElementListener() {

            public void end(String thumbnail) {
                try {
                    currentItem.fileName = thumbnail;


                } catch (Exception e) {
                }
            }
        });

        try {
            Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Throwable tt) {
            // Malformed XML, or a listener exception that escapes, returns null instead of a
            // partially filled record.
            return null;
        }

        return currentItem;
    }

    // Replaces each iframe with a plain link to its source
    private String stripIframes(String body) {
        // Each pass rewrites the first remaining iframe. The loop ends through break when no
        // "<iframe" is left or when the current one cannot be rewritten.
        try {
            String result = body;
            boolean found = true;
            while(found) {
                int index = result.indexOf("<iframe");
                if(index == -1) break;

                String replace = null;
                int srcIdx = result.indexOf("src=\"", index);
                int tagEnd = result.indexOf(">", index);
                // A src counts only if it sits inside the iframe's opening tag, before its first
                // '>'. If none does, replace stays null and the loop stops, leaving this iframe
                // and any later ones untouched.
                if(srcIdx != -1 && (tagEnd == -1 || srcIdx < tagEnd)) {
                    String srcRef = "<a href=\"";
                    replace = srcRef;
                    // srcIdx + 5 skips the five characters of src=". If the closing quote is
                    // missing, replace is only the opening of an anchor.
                    int srcEnd = result.indexOf("\"", srcIdx+5);
                    if(srcEnd != -1) {
                        srcRef += result.substring(srcIdx+5, srcEnd);
                        srcRef += "\">LINK</a><BR>";
                        replace = srcRef;
                    }
                }

                int endIdx = result.indexOf("</iframe", index);
                if(endIdx != -1 && replace != null) {
                    // endIdx + 9 skips the nine characters of "</iframe>", so x<iframe
                    // src="v">y</iframe>z becomes x<a href="v">LINK</a><BR>z and the inner text is
                    // dropped.
                    result = result.substring(0, index) + replace + result.substring(endIdx+9);
                } else {
                    // Without a closing tag, or without a src to link to, the loop stops and the
                    // text is returned as it stands.
                    break;
                }
            }

            return result;
        } catch (Exception e) { }
        // After any exception the input is returned unchanged.
        return body;
    }
}
