/*
 * Plain holder that FeedLoader fills field by field through package access. Every text field
 * starts as "" and the image list starts empty, so an item lacking a tag still reads without
 * nulls.
 */
package dordelia.vikkynsnorth.noticias.feed;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of an RSS 2.0 feed.
 */
public class FeedItem {

    String headline = "";
    String subtitle = "";
    String description = "";
    String content = "";
    String link = "";
    /**
     * getImageUrls returns this very list, so callers see and can change the loader's copy;
     * FeedLoader keeps it free of duplicates.
     */
    final List<String> imageUrls = new ArrayList<String>();

    /** The item's title. */
    public String getHeadline() {
        return headline;
    }

    /** The channel's title. */
    public String getSubtitle() {
        return subtitle;
    }

    /** The description as plain text. */
    public String getSummary() {
        // Html.fromHtml strips tags and decodes entities on every call; for example, "<p>A &amp;
        // B</p>" becomes "A & B".
        return Html.fromHtml(description).toString().trim();
    }

    /** content:encoded, or else the description. */
    public String getContent() {
        return content.isEmpty() ? description : content;
    }

    public String getLink() {
        return link;
    }

    /** The enclosure and media:content URLs, then the img src URLs in the content. */
    public List<String> getImageUrls() {
        return imageUrls;
    }
}
