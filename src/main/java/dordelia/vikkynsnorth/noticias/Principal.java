/*
 * Hosts a navigation drawer and a frame layout whose fragment is swapped as the user picks news
 * pages, drawer items or menu actions. Each action reads a value from PreferenceStore. Below 2,
 * the action runs at once and a new interstitial load starts. Otherwise a string code is stored in
 * pendingAction and showInterstitialAd is called, which either opens Splash_Pausa with touches
 * blocked or runs the code straight away. Every onResume passes through handlePendingAction, which
 * lifts the touch block and runs the stored code. onCreate also schedules a repeating broadcast to
 * AlarmReceiver, starts the first ad load and checks the backend version to offer an update
 * dialog.
 */
package dordelia.vikkynsnorth.noticias;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;

import java.util.GregorianCalendar;

import dordelia.vikkynsnorth.noticias.alarmes.AlarmReceiver;
import dordelia.vikkynsnorth.noticias.web.MoreAppsFragment;
import dordelia.vikkynsnorth.noticias.web.NewsPageThreeFragment;
import dordelia.vikkynsnorth.noticias.web.NewsPageTwoFragment;
import dordelia.vikkynsnorth.noticias.web.NewsWebFragment;
import dordelia.vikkynsnorth.noticias.web.NewsWebFragmentAlt;
import dordelia.vikkynsnorth.noticias.web.PrivacyPolicyFragment;
import dordelia.vikkynsnorth.noticias.web.WebPageFragment;

public class Principal extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener{

    /**
     * Static, so it is assigned once when the class is initialised, before any instance of this
     * activity exists.
     */
    public static Context appContext = MAplication.getAppContext();

    /**
     * Assigned in onCreate before scheduleAlarm runs; scheduleAlarm uses it directly, so calling
     * scheduleAlarm before onCreate would fail.
     */
    AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    /**
     * Installed version name from fetchVersionName, compared as plain text with latestVersion in
     * the version check callback.
     */
    private String versionName;
    /**
     * Reset to "" in onCreate and replaced by the version task's result; an empty value means no
     * update dialog is built.
     */
    private String latestVersion;

    /**
     * navigationView, menu, toolsItem and toolsTitle are reassigned in onCreate and again by
     * drawer items 04 to 08, each time re-styling the tools heading.
     */
    NavigationView navigationView;
    MenuItem toolsItem;
    SpannableString toolsTitle;
    Menu menu;

    /**
     * Code of the deferred action: "" or null means nothing is waiting. The buttons and the
     * options menu use "1" to "7", drawer items use "9", "10" and "15" to "19", and
     * handlePendingAction maps each code back to its action.
     */
    private String pendingAction;

    /**
     * Found in onCreate; hideProgressBar and showProgressBar use it without a null check, so they
     * depend on onCreate having run first.
     */
    private ProgressBar progressBar;

    /**
     * Static, so every instance of this activity shares it; it is non-null only after onAdLoaded
     * and becomes null again in onAdFailedToLoad, and showInterstitialAd picks its path from it.
     */
    private static InterstitialAd interstitialAd;

    /**
     * Stays true for 4000 ms after a first back press; a second press inside that window leaves
     * the activity.
     */
    boolean backPressedOnce = false;

    /**
     * Blocks touches and opens Splash_Pausa. Callers store pendingAction first so
     * handlePendingAction can run it in onResume when the user returns. With no ad loaded the
     * stored code runs at once.
     */
    public void showInterstitialAd() {

        if (interstitialAd != null) {

            // Stops input reaching this window while Splash_Pausa starts, so no second action can
            // be queued; handlePendingAction clears the flag when this activity resumes.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            // pendingAction is only acted on when this activity comes back to the foreground and
            // onResume calls handlePendingAction.
            startActivity(new Intent(getApplicationContext(), Splash_Pausa.class));

        } else {

            // Runs the stored code now, which also clears the touch block and starts a fresh ad
            // load.
            handlePendingAction();

        }

    }

    /**
     * Requests an interstitial for the unit id in R.string.id_splash. The answer arrives later
     * through the callback, which overwrites the static field. Nearly every action calls this
     * afterwards, so showInterstitialAd only sees whichever load finished last.
     */
    public void loadInterstitialAd() {

        AdRequest adRequest =
                new AdRequest.Builder().build();

        InterstitialAd.load(
                getApplicationContext(),
                getString(R.string.id_splash),
                adRequest,
                new InterstitialAdLoadCallback() {

                    // Clearing the field makes showInterstitialAd run actions at once until a later
                    // load succeeds.
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {

                        // Handle the error

                        interstitialAd = null;

                    }

                    // Storing the ad makes the next gated action go through Splash_Pausa instead
                    // of running at once.
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {

                        super.onAdLoaded(ad);

                        interstitialAd = ad;

                    }
                });
    }

    /**
     * Wakes the device to send a broadcast to AlarmReceiver, first at the current time and then
     * about every 60000 ms (1000 * 60, one minute), with the system free to shift the exact times.
     * Request code 0 and flags 0 let getBroadcast return a matching existing PendingIntent, and
     * AlarmManager replaces any earlier alarm for the same one, so repeated calls keep a single
     * schedule.
     */
    public void scheduleAlarm() {

        Intent intent = new Intent(this, AlarmReceiver.class);

        PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, intent, 0);

        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, GregorianCalendar.getInstance().getTimeInMillis(), (1000 * 60), broadcast);

    }

    /**
     * Every item ends by closing the drawer and returns true. Items 01 to 07 go straight to their
     * target while the stored value reads below 2. Otherwise they queue a code for
     * handlePendingAction and open the ad screen, or run it at once with no ad loaded. Item 08
     * never waits for the ad.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Compared against each drawer item id in turn; an id matching none of them still closes
        // the drawer and returns true.
        int id = item.getItemId();
        // Stays null for items 04, 05 and 07 and on every deferred path, so the shared replace
        // below is skipped for them.
        Fragment fragment = null;

        if (id == R.id.nav_01) {

            // The same check gates every action in this class: a stored value below 2 runs the
            // action now, and 2 or more defers it behind the ad when one is loaded.
            if(ValueUtils.toLong(PreferenceStore.getInstance(getApplicationContext()).getStoredValue()) < 2L) {

                // Clearing the code here stops the next onResume from running a stale deferred
                // action on top of this one.
                pendingAction = "";

                hideProgressBar();

                fragment = new WebPageFragment();

                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

                // Starts a new ad load right after the action, so the next gated action may find
                // an ad ready.
                loadInterstitialAd();

            }  else {
                // handlePendingAction maps "9" to WebPageFragment.
                pendingAction = "9";

                showInterstitialAd();
            }

        }

        else if (id == R.id.nav_02) {

            if(ValueUtils.toLong(PreferenceStore.getInstance(getApplicationContext()).getStoredValue()) < 2L) {

                pendingAction = "";

                hideProgressBar();

                fragment = new NewsPageTwoFragment();

                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

                loadInterstitialAd();

            }  else {
                // handlePendingAction maps "10" to NewsPageTwoFragment.
                pendingAction = "10";

                showInterstitialAd();
            }

        }

        else if (id == R.id.nav_03) {

            if(ValueUtils.toLong(PreferenceStore.getInstance(getApplicationContext()).getStoredValue()) < 2L) {

                pendingAction = "";

                hideProgressBar();

                fragment = new NewsPageThreeFragment();

                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

                loadInterstitialAd();

            }  else {
                // handlePendingAction maps "15" to NewsPageThreeFragment.
                pendingAction = "15";

                showInterstitialAd();
            }

        }

        else if (id == R.id.nav_04){

            // Re-applies the TextAppearance44 span over the whole tools heading and re-registers
            // this listener before acting; the span runs from 0 to the title's length, so an empty
            // title gets an empty span.
            menu = navigationView.getMenu();
            toolsItem = menu.findItem(R.id.tools);

            toolsTitle = new SpannableString(toolsItem.getTitle());
            toolsTitle.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance44), 0, toolsTitle.length(), 0);

            toolsItem.setTitle(toolsTitle);
            navigationView.setNavigationItemSelectedListener(this);

            if(ValueUtils.toLong(PreferenceStore.getInstance(getApplicationContext()).getStoredValue()) < 2L) {

                pendingAction = "";

                showProgressBar();

                // The Handler is bound to the looper of the calling main thread, so the share
                // chooser opens on the UI thread after 1000 ms while the progress bar is shown.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        hideProgressBar();

                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                        sharingIntent.setType("text/plain");

                        // The shared text is two string resources joined with nothing between
                        // them.
                        String shareBody = getString(R.string.link_texto) + getString(R.string.link_compartilhar);

                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));

                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.link_via)));

                    }
                };
                handler.postDelayed(runnable, 1000);

                loadInterstitialAd();

            }  else {
                // "16" replays this same delayed share in handlePendingAction.
                pendingAction = "16";

                showInterstitialAd();
            }

        }

        else if (id == R.id.nav_05){

            menu = navigationView.getMenu();
            toolsItem = menu.findItem(R.id.tools);

            toolsTitle = new SpannableString(toolsItem.getTitle());
            toolsTitle.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance44), 0, toolsTitle.length(), 0);

            toolsItem.setTitle(toolsTitle);
            navigationView.setNavigationItemSelectedListener(this);

            if(ValueUtils.toLong(PreferenceStore.getInstance(getApplicationContext()).getStoredValue()) < 2L) {

                pendingAction = "";

                showProgressBar();

                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        hideProgressBar();

                        // The market scheme targets the store app for this package; if no activity
                        // handles it, the catch retries with the web address for the same package
                        // id.
                        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT
                        // with MULTIPLE_TASK opens it as a separate task entry.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                        }

                    }
                };
                handler.postDelayed(runnable, 1000);

                loadInterstitialAd();

            }  else {
                // handlePendingAction maps "17" to the same delayed store link.
                pendingAction = "17";

                showInterstitialAd();
            }

        }

        else if (id == R.id.nav_06){

            menu = navigationView.getMenu();
            toolsItem = menu.findItem(R.id.tools);

            toolsTitle = new SpannableString(toolsItem.getTitle());
            toolsTitle.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance44), 0, toolsTitle.length(), 0);

            toolsItem.setTitle(toolsTitle);
            navigationView.setNavigationItemSelectedListener(this);

            if(ValueUtils.toLong(PreferenceStore.getInstance(getApplicationContext()).getStoredValue()) < 2L) {

                pendingAction = "";

                hideProgressBar();

                fragment = new MoreAppsFragment();

                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

                loadInterstitialAd();

            }  else {
                // handlePendingAction maps "18" to MoreAppsFragment.
                pendingAction = "18";

                showInterstitialAd();
            }

        }

        else if (id == R.id.nav_07){

            menu = navigationView.getMenu();
            toolsItem = menu.findItem(R.id.tools);

            toolsTitle = new SpannableString(toolsItem.getTitle());
            toolsTitle.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance44), 0, toolsTitle.length(), 0);

            toolsItem.setTitle(toolsTitle);
            navigationView.setNavigationItemSelectedListener(this);

            if(ValueUtils.toLong(PreferenceStore.getInstance(getApplicationContext()).getStoredValue()) < 2L) {

                pendingAction = "";

                hideProgressBar();

                // The message/rfc822 type limits the chooser to apps that accept mail, and
                // EXTRA_EMAIL must be a String array even for one address.
                Intent sendMail = new Intent(Intent.ACTION_SEND);
                sendMail.setType("message/rfc822");
                sendMail.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
                sendMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject));
                sendMail.putExtra(Intent.EXTRA_TEXT, getString(R.string.texto_email));

                // With no app able to send mail, startActivity throws ActivityNotFoundException
                // and a short toast is shown instead.
                try {

                    startActivity(Intent.createChooser(sendMail, getText(R.string.send_email_com)));

                } catch (ActivityNotFoundException e) {

                    Toast.makeText(this, getString(R.string.app_send_email), Toast.LENGTH_SHORT).show();

                }

                loadInterstitialAd();

            }  else {
                // handlePendingAction maps "19" to this same mail intent.
                pendingAction = "19";

                showInterstitialAd();
            }

        }

        else if (id == R.id.nav_08){

            menu = navigationView.getMenu();
            toolsItem = menu.findItem(R.id.tools);

            toolsTitle = new SpannableString(toolsItem.getTitle());
            toolsTitle.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance44), 0, toolsTitle.length(), 0);

            toolsItem.setTitle(toolsTitle);
            navigationView.setNavigationItemSelectedListener(this);

        // Item 08 skips the stored-value check: the privacy page opens at once whether or not an
        // ad is loaded.
        pendingAction = "";

        hideProgressBar();

        fragment = new PrivacyPolicyFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

        loadInterstitialAd();

        }

        // Shared commit for the fragment built by items 01, 02, 03, 06 and 08.
        if (fragment != null) {

            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

        }

        // Closing the drawer runs on every path, whether the action ran now or was deferred.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Takes a View so it can serve as a click handler; v itself is never read. Deferred code "1"
     * shows WebPageFragment.
     */
    public void noticia01(View v){

        if(ValueUtils.toLong(PreferenceStore.getInstance(getApplicationContext()).getStoredValue()) < 2L) {

            pendingAction = "";

            hideProgressBar();

            WebPageFragment fragment = new WebPageFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

            loadInterstitialAd();

        }  else {
             pendingAction = "1";
             showInterstitialAd();
        }

    }

    /**
     * Same gate as noticia01; deferred code "2" is the only one whose replay also writes the
     * stored value.
     */
    public void noticia02(View v){

        if(ValueUtils.toLong(PreferenceStore.getInstance(getApplicationContext()).getStoredValue()) < 2L) {

            pendingAction = "";

            hideProgressBar();

            NewsPageTwoFragment fragment = new NewsPageTwoFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

            loadInterstitialAd();

        }  else {
            pendingAction = "2";
            showInterstitialAd();
        }

    }

    /**
     * Same gate; deferred code "3" shows NewsPageThreeFragment.
     */
    public void noticia03(View v){

        if(ValueUtils.toLong(PreferenceStore.getInstance(getApplicationContext()).getStoredValue()) < 2L) {

            pendingAction = "";

            hideProgressBar();

            NewsPageThreeFragment fragment = new NewsPageThreeFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

            loadInterstitialAd();

        }  else {
            pendingAction = "3";

            showInterstitialAd();
        }
    }

    /**
     * Same gate; deferred code "4" shows NewsWebFragment.
     */
    public void noticia04(View v){

        if(ValueUtils.toLong(PreferenceStore.getInstance(getApplicationContext()).getStoredValue()) < 2L) {

            pendingAction = "";

            hideProgressBar();

            NewsWebFragment fragment = new NewsWebFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

            loadInterstitialAd();

        } else {

            pendingAction = "4";

            showInterstitialAd();

        }

    }

    /**
     * Same gate; deferred code "5" shows NewsWebFragmentAlt.
     */
    public void noticia05(View v){

        if(ValueUtils.toLong(PreferenceStore.getInstance(getApplicationContext()).getStoredValue()) < 2L) {

            pendingAction = "";

            hideProgressBar();

            NewsWebFragmentAlt fragment = new NewsWebFragmentAlt();
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

            loadInterstitialAd();

        } else {

            pendingAction = "5";

            showInterstitialAd();

        }

    }

    /**
     * Same gate; deferred code "6" shows MoreAppsFragment.
     */
    public void noticia06(View v){

        if(ValueUtils.toLong(PreferenceStore.getInstance(getApplicationContext()).getStoredValue()) < 2L) {

            pendingAction = "";

            hideProgressBar();

            MoreAppsFragment fragment = new MoreAppsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

            loadInterstitialAd();

        } else {

            pendingAction = "6";

            showInterstitialAd();

        }

    }

    /**
     * The first press only arms backPressedOnce, shows the confirmation toast and schedules the
     * flag's reset. A second press within 4000 ms closes the drawer if it is open, or passes to
     * the default handling otherwise.
     */
    @Override
    public void onBackPressed() {

        if (backPressedOnce) {

            DrawerLayout drawer = findViewById(R.id.drawer_layout);

            if (drawer.isDrawerOpen(GravityCompat.START))
            {

                drawer.closeDrawer(GravityCompat.START);

            }

            else {

                super.onBackPressed();

            }

            // Reached on every second press, so the activity finishes even when that press only
            // closed the drawer.
            finish();
            return;

        }

        backPressedOnce = true;

        Toast.makeText(this, getString(R.string.confirmasaida), Toast.LENGTH_SHORT).show();

        // The posted reset runs on the main thread 4000 ms later; a press at 1 s and another at 3
        // s exits, while presses at 1 s and 6 s only toast twice.
        Handler handler = new Handler();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;

            }
        };

        handler.postDelayed(runnable, 4000);

    }

    /**
     * Order matters here: progressBar must be found before onResume runs handlePendingAction, and
     * navigationView must be set before any drawer item can reach its handler.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to portrait, so rotation does not recreate the activity on its own.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.principal);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The AlarmManager must be fetched before scheduleAlarm, which reads the field.
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);

        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        scheduleAlarm();

        // Starts loading early so that an ad may already be available for the user's first gated
        // action.
        loadInterstitialAd();

        progressBar = findViewById(R.id.progressBar);

        // Cleared before the task starts, so the dialog check sees "" until a real answer arrives.
        latestVersion = "";
        versionName = fetchVersionName();

        // VersionCheckTask reads the backend's version off the main thread, and onPostExecute
        // runs on it once the answer is there, unless the screen has gone by then. A failed read
        // gives "" and no update dialog appears.
        new VersionCheckTask() {
            @Override
            protected void onPostExecute(String result) {
                latestVersion = result;

                // Shows the dialog only while the activity is alive and the two names differ as
                // text. For example, installed "1.2" against backend "1.3" shows it, and "1.2"
                // against "1.2" does not. Any difference counts, including a lower backend value.
                if (!isFinishing() && !isDestroyed() && !TextUtils.isEmpty(latestVersion)
                        && !versionName.equals(latestVersion)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Principal.this);

                    builder.setTitle(getString(R.string.app_name));

                    // The message ends with the installed and the backend version on separate
                    // lines after the update text.
                    builder.setMessage(getString(R.string.msg_update) + "\n\nVers\u00e3o Atual: " + versionName
                            + "\nNova Vers\u00e3o: " + latestVersion);

                    // Add the buttons

                    builder.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());

                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                            }

                            // Dismiss the dialog

                            dialog.dismiss();

                        }

                    });

                    // The empty listener still gives a cancel button; AlertDialog dismisses itself
                    // when one of its buttons is clicked.
                    builder.setNegativeButton(getString(R.string.cancela), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                        }

                    });

                    AlertDialog dialog = builder.create();
                    // Not cancelable, so the back key and taps outside do not close the dialog;
                    // only its two buttons do.
                    dialog.setCancelable(false);

                    dialog.show();

                    // getButton returns the buttons only once show() has built the dialog, which
                    // is why the colouring comes after show and checks for null.
                    Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                    Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                    if (negative != null) {
                        negative.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }

                    if (positive != null) {
                        positive.setTextColor(getResources().getColor(R.color.PrimaryDarkColor));
                    }

                }
            }
        }.execute(new String[0]);

        // The toggle links the toolbar's drawer icon to the drawer's open and close events.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        // syncState makes the toolbar icon match the drawer's current state after setup.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        menu = navigationView.getMenu();
        toolsItem = menu.findItem(R.id.tools);

        // Same heading style that drawer items 04 to 08 re-apply later.
        toolsTitle = new SpannableString(toolsItem.getTitle());
        toolsTitle.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance44), 0, toolsTitle.length(), 0);
        toolsItem.setTitle(toolsTitle);

        navigationView.setNavigationItemSelectedListener(this);

        // Only on first creation; after recreation the FragmentManager restores the fragment it
        // already had, so none is added here.
        if (savedInstanceState == null) {

            WebPageFragment fragment = new WebPageFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

        }

        // Header index 0 is the first header inflated into the navigation view.
        View headerView = navigationView.getHeaderView(0);

        final TextView textLink = headerView.findViewById(R.id.textLink);

        textLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The link opened is whatever text the header TextView shows at click time, parsed
                // as a URI.
                Uri uri = Uri.parse(textLink.getText().toString());
                Intent openLink = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(openLink);

            }

        });

    }

    /**
     * Returning true makes the inflated menu visible in the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.layout_not_cofigure, menu);

        return true;
    }

    @Override
    public void onDestroy () {

        super.onDestroy();

    }

    /**
     * Reads "title" and "body" from the new intent's extras; with no extras, or an empty or
     * missing body, nothing happens.
     */
    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {

            String title = extras.getString("title");
            String message = extras.getString("body");

            if(!TextUtils.isEmpty(message))  {
                // Removes "body" from the intent returned by getIntent, which onNewIntent does not
                // replace here, and not from the intent just received.
                getIntent().removeExtra("body");

                // show dialog if a notification exists
                showMessageDialog(title, message);
            }

        }
    }

    /**
     * A single OK button cancels the dialog; it is cancelable, so back also closes it.
     */
    private void showMessageDialog(String title, String message)  {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Returns the installed version name
    private String fetchVersionName() {

        // Flags 0 ask only for the basic package data, which includes versionName.
        PackageManager manager = getPackageManager();

        PackageInfo info = null;

        try {

            info = manager.getPackageInfo(getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        }

        return info.versionName;

    }

    /**
     * action_settings opens the share chooser, passing through the same stored-value gate;
     * deferred code "7" replays the share. Other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {

            if(ValueUtils.toLong(PreferenceStore.getInstance(getApplicationContext()).getStoredValue()) < 2L) {

                pendingAction = "";

                hideProgressBar();

                // The touch block is lifted before the chooser opens, so input is not still
                // blocked from an earlier ad flow.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");

                String shareBody = getString(R.string.link_texto) + getString(R.string.link_compartilhar);

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                startActivity(Intent.createChooser(sharingIntent, getString(R.string.link_via)));

                loadInterstitialAd();

            }  else {

                pendingAction = "7";

                showInterstitialAd();
            }

            return true;

        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Runs on every resume, including the first after onCreate; pendingAction is still null then,
     * and TextUtils.isEmpty treats null as empty, so only the cleanup and the ad load happen.
     */
    @Override
    public void onResume() {

        super.onResume();

        handlePendingAction();

    }

    // Runs the action that was deferred while the ad screen was shown
    private void handlePendingAction() {

        // The code checks are separate ifs, not an else-if chain. Each matching branch clears
        // pendingAction first, so later checks fail and at most one action runs; a second resume
        // then finds nothing to replay.
        hideProgressBar();

        // Always lifted here, whether or not a code is waiting, so returning from Splash_Pausa
        // restores input.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        if (!TextUtils.isEmpty(pendingAction)) {

            if (pendingAction.equals("1")) {

                pendingAction = "";

                WebPageFragment fragment = new WebPageFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

                loadInterstitialAd();

            }

            if (pendingAction.equals("2")) {

                pendingAction = "";

                NewsPageTwoFragment fragment = new NewsPageTwoFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

                // Only code "2" writes the stored value, setting it to "NAO"; every later gate
                // reads that value through ValueUtils.toLong.
                PreferenceStore.getInstance(getApplicationContext()).setStoredValue("NAO");

                loadInterstitialAd();

            }

            if (pendingAction.equals("3")) {

                pendingAction = "";

                NewsPageThreeFragment fragment = new NewsPageThreeFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

                loadInterstitialAd();

            }

            if (pendingAction.equals("4")) {

                pendingAction = "";

                NewsWebFragment fragment = new NewsWebFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

                loadInterstitialAd();

            }

            if (pendingAction.equals("5")) {

                pendingAction = "";

                NewsWebFragmentAlt fragment = new NewsWebFragmentAlt();
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

                loadInterstitialAd();

            }

            if (pendingAction.equals("6")) {

                pendingAction = "";

                MoreAppsFragment fragment = new MoreAppsFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

                loadInterstitialAd();

            }

            if (pendingAction.equals("7")) {

                pendingAction = "";

                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");

                String shareBody = getString(R.string.link_texto) + getString(R.string.link_compartilhar);

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                startActivity(Intent.createChooser(sharingIntent, getString(R.string.link_via)));

                loadInterstitialAd();

            }

            if (pendingAction.equals("9")) {

                pendingAction = "";

                WebPageFragment fragment = new WebPageFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

                loadInterstitialAd();

            }

            if (pendingAction.equals("10")) {

                pendingAction = "";

                NewsPageTwoFragment fragment = new NewsPageTwoFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

                loadInterstitialAd();

            }

            if (pendingAction.equals("15")) {

                pendingAction = "";

                NewsPageThreeFragment fragment = new NewsPageThreeFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

                loadInterstitialAd();

            }

            // Same delayed share as drawer item 04, with the progress bar shown for the 1000 ms
            // wait.
            if (pendingAction.equals("16")) {

                pendingAction = "";

                showProgressBar();

                Handler handler = new Handler();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        hideProgressBar();

                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");

                        String shareBody = getString(R.string.link_texto) + getString(R.string.link_compartilhar);

                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.link_via)));

                    }
                };

                handler.postDelayed(runnable, 1000);

                loadInterstitialAd();

            }

            // Same delayed store link as drawer item 05, including the fallback to the web
            // address.
            if (pendingAction.equals("17")) {

                pendingAction = "";

                showProgressBar();

                Handler handler = new Handler();

                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {

                        hideProgressBar();

                        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                        try {

                            startActivity(goToMarket);

                        } catch (ActivityNotFoundException e) {

                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));

                        }

                    }

                };

                handler.postDelayed(runnable, 1000);

                loadInterstitialAd();

            }

            if (pendingAction.equals("18")) {

                pendingAction = "";

                MoreAppsFragment fragment = new MoreAppsFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();

                loadInterstitialAd();

            }

            // Same mail chooser as drawer item 07, with the toast shown when no mail app exists.
            if (pendingAction.equals("19")) {

                pendingAction = "";

                Intent sendMail = new Intent(Intent.ACTION_SEND);
                sendMail.setType("message/rfc822");
                sendMail.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
                sendMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject));
                sendMail.putExtra(Intent.EXTRA_TEXT, getString(R.string.texto_email));

                try {

                    startActivity(Intent.createChooser(sendMail, getText(R.string.send_email_com)));

                } catch (ActivityNotFoundException e) {

                    Toast.makeText(this, getString(R.string.app_send_email), Toast.LENGTH_SHORT).show();

                }

                loadInterstitialAd();

            }

        }

        // Runs even when no code matched, so every resume starts a fresh ad load.
        loadInterstitialAd();

    }

    /**
     * INVISIBLE keeps the bar's layout space; the visibility only changes when the bar is
     * currently VISIBLE.
     */
    private void hideProgressBar() {
        // hide the progress bar
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shown during the 1000 ms delay before the share or store actions, and hidden again by their
     * runnables.
     */
    private void showProgressBar() {
        // show the progress bar
        progressBar.setVisibility(View.VISIBLE);
    }

}
