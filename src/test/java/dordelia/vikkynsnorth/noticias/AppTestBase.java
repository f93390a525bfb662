/*
 * Shared setup for the Robolectric tests. Each test gets its own temporary copy of the
 * stubs/backend files, served by BackendServer on a free port, with PreferenceStore's backend
 * address pointed there before the test body runs. Helpers read and rewrite that copy's
 * settings.properties under package-prefixed keys, drive the paused main looper, wait for
 * AsyncTasks, and find Principal's page and buttons.
 */
package dordelia.vikkynsnorth.noticias;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** Runs the backend stand-in on a copy of its data, with the app's backend setting pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String PACKAGE = "dordelia.vikkynsnorth.noticias.";

    protected Application app;
    protected HttpServer backend;
    protected Path dataDir;

    @Before
    public void startBackend() throws IOException {
        // A fresh directory per test keeps writes made by setSetting or by the backend out of
        // stubs/backend and out of the next test.
        dataDir = Files.createTempDirectory("backend");
        for (String name : new String[] {"settings.properties", "feed.xml", "imagem.png", "destaque.html"}) {
            Files.copy(Paths.get("stubs/backend", name), dataDir.resolve(name));
        }
        // Port 0 makes the system pick a free port, which backendUrl reads back from the running
        // server.
        backend = BackendServer.start(0, dataDir);
        app = RuntimeEnvironment.getApplication();
        // Robolectric starts each test with empty SharedPreferences, so this is the only stored
        // setting when a test begins.
        store().setBackendUrl(backendUrl());
        // The flag is static, so it is reset here rather than carried over from a test that set it
        // to true.
        InterstitialAd.setLoadsFail(false);
    }

    @After
    public void stopBackend() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        backend.stop(0);
    }

    protected String backendUrl() {
        return "http://127.0.0.1:" + backend.getAddress().getPort() + "/";
    }

    protected PreferenceStore store() {
        return PreferenceStore.getInstance(app);
    }

    /** The backend's data file. */
    private Properties settings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(dataDir.resolve("settings.properties"))) {
            settings.load(in);
        }
        return settings;
    }

    protected String setting(String key) throws IOException {
        // Keys carry the package prefix, so setting("registro") reads
        // dordelia.vikkynsnorth.noticias.registro and gives null when the key is absent.
        return settings().getProperty(PACKAGE + key);
    }

    protected void setSetting(String key, String value) throws IOException {
        Properties settings = settings();
        settings.setProperty(PACKAGE + key, value);
        // The whole file is rewritten; Properties.store drops earlier comments and writes the keys
        // in its own order.
        try (OutputStream out = Files.newOutputStream(dataDir.resolve("settings.properties"))) {
            settings.store(out, null);
        }
    }

    protected static void idle() {
        // Runs every task already due on the paused main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Moves the simulated clock forward and runs the delayed posts that fall due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is in real time, because the condition may wait on the backend's thread
        // rather than on the looper clock.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            // Sleeping in real time between polls lets the server and background threads make
            // progress.
            Thread.sleep(20);
        }
    }

    /**
     * Waits for the AsyncTasks started so far, such as Principal's version check, and runs what
     * they hand back. They run one after another, so an empty task's end means theirs.
     */
    protected static void awaitTasks() throws Exception {
        // execute queues on the serial executor, so this empty task runs only after every task
        // queued before it; a task sent to another executor is not waited for.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get(20, TimeUnit.SECONDS);
        // Those tasks post onPostExecute to the main looper, and idle runs those posts.
        idle();
    }

    protected static ActivityController<Principal> startPrincipal() throws Exception {
        // setup runs create, start, postCreate, resume and visible, so Principal's startup tasks
        // are already queued when awaitTasks waits.
        ActivityController<Principal> controller = Robolectric.buildActivity(Principal.class).setup();
        awaitTasks();
        return controller;
    }

    protected static Fragment page(Principal principal) {
        return principal.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /** The news button whose label is the given string. */
    protected static Button button(Principal principal, int label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any text that contains the label, ignoring case, anywhere in
        // the window, so the loop keeps the first match that is a Button.
        principal.getWindow().getDecorView().findViewsWithText(found, principal.getString(label),
                View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                return (Button) view;
            }
        }
        throw new AssertionError("no button " + principal.getString(label));
    }
}
