/*
 * Drives the Intro splash from the launcher intent and checks where it leads. With the ad, and at
 * once when the ad fails, it opens Principal on a web page. Without a connection it shows only a
 * dialog that closes it, and once destroyed early it starts nothing.
 */
package dordelia.vikkynsnorth.noticias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import dordelia.vikkynsnorth.noticias.web.WebPageFragment;

public class IntroTest extends AppTestBase {

    /** Starts the launcher activity from the launcher intent, as Android does. */
    private Intro launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the manifest's launcher is Intro, so a changed launcher fails here before
        // any flow check.
        assertEquals(Intro.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(Intro.class, launcher).setup().get();
    }

    @Test
    public void splashShowsTheAdThenOpensPrincipalWithTheFirstNewsPage() {
        Intro intro = launch();
        // Running due looper tasks, without moving the clock, must be enough for the ad path to
        // start Principal.
        idle();

        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(Principal.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // The splash records the first run date; only that it is non-empty is checked.
        assertTrue(store().getFirstDate().length() > 0);

        Principal principal = Robolectric.buildActivity(Principal.class, next).setup().get();
        idle();
        assertTrue(page(principal) instanceof WebPageFragment);
    }

    @Test
    public void failedAdLoadOpensPrincipalAtOnce() {
        InterstitialAd.setLoadsFail(true);
        Intro intro = launch();
        idle();

        assertEquals(Principal.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void withoutConnectionOkClosesTheSplashWithoutPrincipal() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkUtils.isConnected report false.
        shadowOf(manager).setActiveNetworkInfo(null);
        // Ad loading fails as well, so no ad callback can start Principal in this case.
        InterstitialAd.setLoadsFail(true);
        Intro intro = launch();
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(intro.getString(R.string.no_conexao_int), shadowOf(dialog).getMessage().toString());
        // Pressing the positive button must finish Intro without queueing Principal.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void leavingTheSplashStopsItsCountdown() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Intro> controller = Robolectric.buildActivity(Intro.class, launcher).create();
        // Destroyed right after create, before start or resume ever run.
        controller.destroy();
        // The same 28 simulated seconds that Start gives the splash to move on.
        idleFor(28000);

        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
