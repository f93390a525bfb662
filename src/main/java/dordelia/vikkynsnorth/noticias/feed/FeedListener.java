/*
 * Callbacks FeedLoader makes on its own calling thread: onLoadStarted always comes first, and
 * onItemLoaded comes at most once per load.
 */
package dordelia.vikkynsnorth.noticias.feed;

/**
 * Receives what FeedLoader reads.
 */
public interface FeedListener {

    void onLoadStarted();

    /** The feed's newest item; cached when the same item was handed on before. */
    void onItemLoaded(FeedItem item, boolean cached);
}
