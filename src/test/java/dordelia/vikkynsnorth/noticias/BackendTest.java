/*
 * Runs FeedSyncTask and Principal against the local backend. It checks that the backend's answer
 * lands in PreferenceStore, that nothing changes when the backend cannot be reached, and that the
 * first page opens the backend link while registro rises from 5 to 6.
 */
package dordelia.vikkynsnorth.noticias;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

import dordelia.vikkynsnorth.noticias.web.WebPageFragment;

public class BackendTest extends AppTestBase {

    @Test
    public void syncStoresWhatTheBackendAnswers() throws Exception {
        // Written to the data copy before syncing, so a stored "2" can only have come from this
        // request.
        setSetting("contador", "2");
        new FeedSyncTask().execute().get();

        PreferenceStore store = store();
        assertEquals(backendUrl() + "feed.xml", store.getFeedUrl());
        assertEquals(backendUrl() + "destaque.html", store.getLinkUrl());
        assertEquals("Sim", store.getOpenLinkOption());
        assertEquals("0", store.getRegistration());
        assertEquals("2", store.getStoredValue());
        // The sync wrote the date just now, so less than a minute has passed and the whole-minute
        // count is 0.
        assertEquals(0, DateUtils.elapsedSince(store.getStoredDate()));
    }

    @Test
    public void syncKeepsTheSettingsWhenTheBackendCantBeReached() throws Exception {
        store().setFeedUrl("http://antigo.example/feed.xml");
        // Port 1 refuses connections, so the request fails and both the old feed URL and the empty
        // sync date must survive.
        store().setBackendUrl("http://127.0.0.1:1/");
        new FeedSyncTask().execute().get();

        assertEquals("http://antigo.example/feed.xml", store().getFeedUrl());
        assertEquals("", store().getStoredDate());
    }

    @Test
    public void firstPageOpensTheBackendLinkOnceAndCountsIt() throws Exception {
        setSetting("registro", "5");
        new FeedSyncTask().execute().get();

        Principal principal = startPrincipal().get();
        assertEquals(backendUrl() + "destaque.html", loadedUrl(principal));
        // await polls the data file until the backend has stored 6, one more than the 5 set above.
        await(() -> "6".equals(setting("registro")));

        // The news button then loads its own fixed link rather than the backend's, showing that
        // the backend link is opened only once.
        button(principal, R.string.botao_ultimas).performClick();
        idle();
        assertEquals(principal.getString(R.string.link_not_01), loadedUrl(principal));
    }

    private static String loadedUrl(Principal principal) {
        WebView webView = ((WebPageFragment) page(principal)).getView().findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl();
    }
}
