package dordelia.vikkynsnorth.noticias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import dordelia.vikkynsnorth.noticias.web.MoreAppsFragment;
import dordelia.vikkynsnorth.noticias.web.NewsPageThreeFragment;
import dordelia.vikkynsnorth.noticias.web.NewsPageTwoFragment;
import dordelia.vikkynsnorth.noticias.web.NewsWebFragment;
import dordelia.vikkynsnorth.noticias.web.NewsWebFragmentAlt;
import dordelia.vikkynsnorth.noticias.web.PrivacyPolicyFragment;
import dordelia.vikkynsnorth.noticias.web.WebPageFragment;

public class PrincipalTest extends AppTestBase {

    /** The last activity started, emptying the list of started ones. */
    private Intent started() {
        Intent intent;
        Intent last = null;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            last = intent;
        }
        return last;
    }

    private static void drawerItem(Principal principal, int id) {
        NavigationView navigation = principal.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The intent inside a chooser. */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void buttonsAndDrawerItemsOpenTheirPages() throws Exception {
        Principal principal = startPrincipal().get();
        assertTrue(page(principal) instanceof WebPageFragment);

        Object[][] buttons = {{R.string.botao_brasil, NewsPageTwoFragment.class}, {R.string.botao_mundo, NewsPageThreeFragment.class},
                {R.string.botao_esportes, NewsWebFragment.class}, {R.string.botao_tecnologia, NewsWebFragmentAlt.class},
                {R.string.botao_mais_apps, MoreAppsFragment.class}, {R.string.botao_ultimas, WebPageFragment.class}};
        for (Object[] button : buttons) {
            button(principal, (Integer) button[0]).performClick();
            idle();
            assertEquals(button[1], page(principal).getClass());
        }

        Object[][] items = {{R.id.nav_02, NewsPageTwoFragment.class}, {R.id.nav_03, NewsPageThreeFragment.class},
                {R.id.nav_06, MoreAppsFragment.class}, {R.id.nav_08, PrivacyPolicyFragment.class}, {R.id.nav_01, WebPageFragment.class}};
        for (Object[] item : items) {
            drawerItem(principal, (Integer) item[0]);
            assertEquals(item[1], page(principal).getClass());
        }
    }

    @Test
    public void shareRateAndMailSendTheirIntents() throws Exception {
        Principal principal = startPrincipal().get();
        String shareText = principal.getString(R.string.link_texto) + principal.getString(R.string.link_compartilhar);

        drawerItem(principal, R.id.nav_04);
        idleFor(1000);
        assertEquals(shareText, chosen(started()).getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(principal).clickMenuItem(R.id.action_settings);
        assertEquals(shareText, chosen(started()).getStringExtra(Intent.EXTRA_TEXT));

        drawerItem(principal, R.id.nav_05);
        idleFor(1000);
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), started().getData());

        drawerItem(principal, R.id.nav_07);
        Intent mail = chosen(started());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(principal.getString(R.string.email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void gatedActionWaitsForThePauseScreenAndRunsOnResume() throws Exception {
        ActivityController<Principal> controller = startPrincipal();
        Principal principal = controller.get();
        store().setStoredValue("2");

        button(principal, R.string.botao_brasil).performClick();
        idle();
        Intent pause = started();
        assertEquals(Splash_Pausa.class.getName(), pause.getComponent().getClassName());
        assertTrue(page(principal) instanceof WebPageFragment);

        Splash_Pausa splash = Robolectric.buildActivity(Splash_Pausa.class, pause).setup().get();
        idle();
        assertTrue(splash.isFinishing());

        controller.pause().resume();
        idle();
        assertTrue(page(principal) instanceof NewsPageTwoFragment);
        assertEquals("NAO", store().getStoredValue());

        button(principal, R.string.botao_mundo).performClick();
        idle();
        assertNull(started());
        assertTrue(page(principal) instanceof NewsPageThreeFragment);

        // After a failed ad load, a gated action runs at once.
        InterstitialAd.setLoadsFail(true);
        controller.pause().resume();
        idle();
        store().setStoredValue("2");
        button(principal, R.string.botao_esportes).performClick();
        idle();
        assertNull(started());
        assertTrue(page(principal) instanceof NewsWebFragment);
    }

    @Test
    public void backLeavesOnlyOnASecondPressWithinFourSeconds() throws Exception {
        Principal principal = startPrincipal().get();

        principal.onBackPressed();
        assertEquals(principal.getString(R.string.confirmasaida), ShadowToast.getTextOfLatestToast());
        idleFor(4001);
        principal.onBackPressed();
        assertFalse(principal.isFinishing());

        principal.onBackPressed();
        assertTrue(principal.isFinishing());
    }

    @Test
    public void notificationIntentWithABodyShowsItsDialog() throws Exception {
        ActivityController<Principal> controller = startPrincipal();

        controller.newIntent(new Intent().putExtra("title", "Aviso").putExtra("body", "Nova edição disponível"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aviso", shadowOf(dialog).getTitle().toString());
        assertEquals("Nova edição disponível", shadowOf(dialog).getMessage().toString());

        controller.newIntent(new Intent().putExtra("title", "Sem corpo"));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static long updateDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains("Nova Vers\u00e3o: 1.1")).count();
    }

    @Test
    public void updateDialogShowsTheBackendsNewerVersionOnlyWhenItCanBeRead() throws Exception {
        startPrincipal();
        assertEquals(1, updateDialogs());

        store().setBackendUrl("http://127.0.0.1:1/");
        startPrincipal();
        assertEquals(1, updateDialogs());

        // A slow backend doesn't hold the screen up: it opens first, and the dialog follows the answer.
        CountDownLatch answer = new CountDownLatch(1);
        backend.createContext("/lento/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = "{\"versao\":\"1.1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        store().setBackendUrl(backendUrl() + "lento/");
        Robolectric.buildActivity(Principal.class).setup();
        assertEquals(1, updateDialogs());
        answer.countDown();
        await(() -> updateDialogs() == 2);
    }

    @Test
    public void moreAppsListsTwelveCardsAndATapOpensTheStore() throws Exception {
        Principal principal = startPrincipal().get();
        button(principal, R.string.botao_mais_apps).performClick();
        idle();

        RecyclerView list = page(principal).getView().findViewById(R.id.recyclerView);
        assertEquals(12, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=" + Uri.encode(principal.getString(R.string.maisapps00)), store.getDataString());
    }

    @Test
    public void drawerHeaderLinkOpensItsUri() throws Exception {
        Principal principal = startPrincipal().get();
        NavigationView navigation = principal.findViewById(R.id.nav_view);
        TextView link = navigation.getHeaderView(0).findViewById(R.id.textLink);

        link.performClick();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(link.getText().toString()), view.getData());
    }

    @Test
    public void privacyPageShowsItsBannerAndTwoLinks() throws Exception {
        Principal principal = startPrincipal().get();
        drawerItem(principal, R.id.nav_08);
        View page = page(principal).getView();

        FrameLayout banner = page.findViewById(R.id.ad01);
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        for (int id : new int[] {R.id.tvclick01, R.id.tvclick02}) {
            Spanned text = (Spanned) ((TextView) page.findViewById(id)).getText();
            assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
        }
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void newsPageLoadsLinksAfterTheirDelayOrThePauseScreen() throws Exception {
        ActivityController<Principal> controller = startPrincipal();
        Principal principal = controller.get();
        button(principal, R.string.botao_brasil).performClick();
        idle();
        View page = page(principal).getView();
        WebView web = page.findViewById(R.id.webView);
        View share = page.findViewById(R.id.fab);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(principal.getString(R.string.link_not_02), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, share.getVisibility());

        String story = "https://noticias.example.com/secao/brasil/materia-1";
        assertTrue(client.shouldOverrideUrlLoading(web, request(story)));
        assertEquals(View.VISIBLE, share.getVisibility());
        idleFor(1500);
        assertEquals(story, shadowOf(web).getLastLoadedUrl());

        client.onPageFinished(web, story);
        share.performClick();
        idleFor(1000);
        assertEquals(principal.getString(R.string.link_compartilhar) + " - " + web.getTitle(),
                chosen(started()).getStringExtra(Intent.EXTRA_TEXT));

        store().setStoredValue("2");
        String gated = "https://noticias.example.com/secao/brasil/materia-2";
        client.shouldOverrideUrlLoading(web, request(gated));
        idleFor(1500);
        assertEquals(Splash_Pausa.class.getName(), started().getComponent().getClassName());
        assertEquals(story, shadowOf(web).getLastLoadedUrl());
        controller.pause().resume();
        idleFor(2000);
        assertEquals(gated, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void newsPagesRunGatedActionsWithoutAnAdAndShareNothingOnceLeft() throws Exception {
        InterstitialAd.setLoadsFail(true);
        Principal principal = startPrincipal().get();
        String story = "https://noticias.example.com/secao/materia-1";
        for (int label : new int[] {R.string.botao_ultimas, R.string.botao_brasil, R.string.botao_mundo,
                R.string.botao_esportes, R.string.botao_tecnologia}) {
            button(principal, label).performClick();
            idle();
            store().setStoredValue("2");
            View page = page(principal).getView();
            WebView web = page.findViewById(R.id.webView);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(story));
            idleFor(2000);
            assertEquals(story, shadowOf(web).getLastLoadedUrl());
            page.findViewById(R.id.fab).performClick();
            idleFor(1000);
            assertEquals(Intent.ACTION_CHOOSER, started().getAction());

            page.findViewById(R.id.fab).performClick();
            button(principal, R.string.botao_mais_apps).performClick();
            idleFor(1000);
            assertNull(started());
        }
    }
}
