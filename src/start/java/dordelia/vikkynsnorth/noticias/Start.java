/*
 * Robolectric entry that boots the app without a device and prints a text account of the screens a
 * user would reach. It points the backend setting at a configurable local address and launches
 * Intro. It then advances the main looper one second at a time until Intro starts another
 * activity, builds that activity as Principal and prints its toolbar title, drawer entries,
 * current page and open alert dialogs.
 */
package dordelia.vikkynsnorth.noticias;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The app's start. Robolectric is the Android host here: this starts Intro from the launcher
 * intent, with the backend setting pointed at the backend stand-in on this machine (-Dbackend,
 * default http://127.0.0.1:8080/), lets the splash run to its end on its own clock, and prints
 * what a user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before Intro is built, so every request from the splash and from Principal goes to
        // the chosen backend; the backend system property overrides the default.
        PreferenceStore.getInstance(app).setBackendUrl(System.getProperty("backend", "http://127.0.0.1:8080/"));
        // The manifest's launch intent is used, so the first activity matches a real launch from
        // the home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Intro.class, launcher).setup();

        Intent next = null;
        // The loop runs for at most 28 simulated seconds and ends early once any activity start is
        // recorded.
        for (int second = 0; second <= 27 && next == null; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(app).getNextStartedActivity();
        }
        // Intro never moved on, as after the no-connection dialog, so only Intro and its dialogs
        // are reported.
        if (next == null) {
            System.out.println("Open activity: Intro");
            printDialogs();
            return;
        }
        // Principal is built from the captured intent, so it keeps whatever Intro put on it.
        Principal principal = Robolectric.buildActivity(Principal.class, next).setup().get();
        // Lets the tasks Principal started finish and post their results to the main thread before
        // anything is printed.
        AppTestBase.awaitTasks();

        System.out.println("Open activity: " + principal.getClass().getSimpleName());
        System.out.println("Toolbar: " + principal.getSupportActionBar().getTitle());
        Menu menu = ((NavigationView) principal.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("Drawer: " + item.getTitle());
            // Only one level of submenu is printed, and the hasSubMenu check keeps getSubMenu from
            // being read on plain items.
            for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
                System.out.println("Drawer:   " + item.getSubMenu().getItem(j).getTitle());
            }
        }
        Fragment page = principal.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        // The fragment in frameLayout must hold a view with id webView; getLastLoadedUrl reports
        // the last URL loaded into it.
        WebView web = page.getView().findViewById(R.id.webView);
        System.out.println("Page: " + page.getClass().getSimpleName() + " showing " + shadowOf(web).getLastLoadedUrl());
        printDialogs();
    }

    private static void printDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also lists dialogs that were later dismissed, so isShowing keeps
            // only those still open, and only AlertDialogs have a title and message to print.
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle()
                        + " | " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
    }
}
