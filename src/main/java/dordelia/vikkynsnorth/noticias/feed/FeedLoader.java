/*
 * Downloads an RSS feed, reads it with a namespace-aware pull parser and stops when the first item
 * closes, treating that item as the newest. load reports the start and runs read. It then passes
 * the item on with a flag taken from a static, synchronized set of links, shared by every loader
 * in the process and only ever growing. read fills a FeedItem from the item's child tags and
 * afterwards collects image URLs, all resolved and deduplicated through addUrl.
 */
package dordelia.vikkynsnorth.noticias.feed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an RSS 2.0 feed synchronously and hands its newest item to a listener. A feed that can't
 * be read hands no item.
 */
public class FeedLoader {

    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
    /**
     * Captures the quoted src of each img tag, ignoring case; for example, <IMG class="x"
     * src='a.jpg'> gives a.jpg, and an unquoted src is not matched.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /** Links of the items already handed on in this process. */
    private static final Set<String> handedLinks = Collections.synchronizedSet(new HashSet<String>());

    public void load(FeedListener listener, String url) {
        listener.onLoadStarted();
        FeedItem item;
        try {
            item = read(url);
        } catch (IOException | XmlPullParserException e) {
            // A network or parse failure ends the load silently after onLoadStarted, so the
            // listener gets no second call.
            return;
        }
        if (item != null) {
            // add returns false when the link was already in the set, so the first hand-off of a
            // link reports cached=false and every later one, even from another loader, reports
            // true.
            listener.onItemLoaded(item, !handedLinks.add(item.link));
        }
    }

    private FeedItem read(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Only the input stream is closed; an error status surfaces as an IOException from
        // getInputStream and ends the load.
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take the encoding from the XML declaration or the
            // stream.
            parser.setInput(in, null);
            // Only the first un-namespaced title before any item is kept, so the channel's title
            // wins over an image title that follows it.
            String channelTitle = "";
            FeedItem item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Breaking when the first item closes leaves every later item unread.
                if (event == XmlPullParser.END_TAG && item != null && "item".equals(parser.getName())) {
                    break;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if ("item".equals(name)) {
                    item = new FeedItem();
                    item.subtitle = channelTitle;
                } else if (item == null) {
                    if ("title".equals(name) && namespace.isEmpty() && channelTitle.isEmpty()) {
                        channelTitle = parser.nextText().trim();
                    }
                } else if (CONTENT_NS.equals(namespace) && "encoded".equals(name)) {
                    // nextText accepts text-only content; a child element makes it throw, and load
                    // then drops the whole feed.
                    item.content = parser.nextText().trim();
                } else if (MEDIA_NS.equals(namespace) && "content".equals(name) || "enclosure".equals(name)) {
                    addUrl(item, url, parser.getAttributeValue(null, "url"));
                } else if (namespace.isEmpty() && "title".equals(name)) {
                    // Inside an item, a later title in the same item overwrites an earlier one,
                    // and namespaced titles never reach this branch.
                    item.headline = parser.nextText().trim();
                } else if (namespace.isEmpty() && "link".equals(name)) {
                    item.link = parser.nextText().trim();
                } else if (namespace.isEmpty() && "description".equals(name)) {
                    item.description = parser.nextText().trim();
                }
            }
            if (item != null) {
                // Only content:encoded is scanned, not the description, and it is scanned after
                // the tags, so media and enclosure URLs keep the front of the list.
                Matcher matcher = IMG_SRC.matcher(item.content);
                while (matcher.find()) {
                    addUrl(item, url, matcher.group(1));
                }
            }
            // This is null when the feed has no item; load then makes only the onLoadStarted call.
            return item;
        }
    }

    /** Adds the image URL, resolved against the feed's URL, once. */
    private static void addUrl(FeedItem item, String feedUrl, String imageUrl) throws IOException {
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // Relative paths resolve against the feed's address; for example, img/a.png in a feed
            // at /news/feed.xml becomes /news/img/a.png on the same host. A malformed URL throws
            // an IOException, and load gives up the whole feed.
            String resolved = new URL(new URL(feedUrl), imageUrl).toString();
            // Comparing resolved strings means a relative form and an absolute form of one image
            // count once.
            if (!item.imageUrls.contains(resolved)) {
                item.imageUrls.add(resolved);
            }
        }
    }
}
