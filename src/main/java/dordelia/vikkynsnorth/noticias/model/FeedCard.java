/*
 * Immutable value for one card: a drawable resource id plus two texts fixed at construction.
 */
package dordelia.vikkynsnorth.noticias.model;

/**
 * One card of the more-apps list: an image, a title and a text.
 */
public class FeedCard {

    private final int imageResId;
    private final String title;
    private final String text;

    public FeedCard(int imageResId, String title, String text) {
        this.imageResId = imageResId;
        this.title = title;
        this.text = text;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
