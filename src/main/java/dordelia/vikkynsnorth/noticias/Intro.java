/*
 * Runs a splash screen that races an interstitial ad against a 27-second countdown, but only when
 * NetworkUtils reports a connection. The load callback stores the ad in interstitialAd, and every
 * countdown tick calls showAd, so the ad appears on the first tick after it has loaded. The load
 * callback, the countdown and the full-screen callbacks share interstitialAd and timer. Whichever
 * of them ends the splash first cancels the timer, starts Principal and finishes. Dates go to
 * PreferenceStore through computeMinutesSince and when the ad is dismissed, and onResume sets a
 * flag there.
 */
package dordelia.vikkynsnorth.noticias;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Splash screen. It loads an interstitial, then opens Principal when the ad finishes, fails to
 * load, fails to show or is not shown before the countdown ends. Without a connection it only
 * shows a dialog that closes the activity.
 */
public class Intro extends AppCompatActivity {

    /**
     * Set to "*" in onCreate only when a connection is reported, and never cleared here.
     */
    public static String connectionFlag;
    /**
     * Reset to an empty string on every countdown tick.
     */
    public static String adState;
    private InterstitialAd interstitialAd;
    private ProgressBar progressBar;
    /**
     * Stays null until startCountdown runs, which happens only on the connected path, so every
     * cancel goes through a null check.
     */
    private CountDownTimer timer = null;
    /**
     * Whole seconds left on the countdown, truncated, so 26400 ms left gives 26.
     */
    int secondsLeft = 0;

    /**
     * Returns the whole minutes from syncDate (format yyyy-MM-dd HH:mm:ss) to now. For example, 90
     * seconds gives "1". It also records now as the current date, and records it as the first date
     * only when none is stored yet.
     */
    private String computeMinutesSince(String syncDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date start = null;
        try {
            start = sdf.parse(syncDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date end = new Date();
        // Difference in milliseconds between now and the parsed date. It is negative if the date
        // lies in the future.
        long diff = end.getTime() - start.getTime();
        // Integer division truncates toward zero, so 150000 ms gives 150 seconds and then 2
        // minutes.
        long diffMinutes = diff / 1000 / 60;

        // Written on every call, so each call in startCountdown overwrites the current date again.
        PreferenceStore.getInstance(getApplicationContext()).setCurrentDate(sdf.format(end));

        // TextUtils.isEmpty treats null and "" alike, so either counts as no first date yet.
        if (TextUtils.isEmpty(PreferenceStore.getInstance(getApplicationContext()).getFirstDate())){
            PreferenceStore.getInstance(getApplicationContext()).setFirstDate(sdf.format(end));
        }

        return String.valueOf(diffMinutes);
    }

    /**
     * Cancelling stops any further onTick and onFinish calls. The null check covers the offline
     * path, where no timer is ever created but onDestroy still calls this.
     */
    private void stopTimer(){
        if (timer != null){
            timer.cancel();
        }
    }

    // ===========================================================
    //  Progress bar
    // ===========================================================

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    // ===========================================================
    //  Show interstitial
    // ===========================================================

    public void showAd() {
        // Null until onAdLoaded stores an ad, and null again after a failed load or once the ad is
        // showing, so ticks in those states do nothing.
        if (interstitialAd != null){
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {

                    // Records the dismiss time as the current date, in the same format
                    // computeMinutesSince uses.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date now = new Date();
                    PreferenceStore.getInstance(getApplicationContext()).setCurrentDate(sdf.format(now));
                    stopTimer();
                    Intent intent= new Intent(Intro.this,Principal.class);
                    startActivity(intent);
                    if (timer != null){
                        timer.cancel();
                    }
                    finish();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    stopTimer();
                    Intent intent= new Intent(Intro.this,Principal.class);
                    startActivity(intent);
                    if (timer != null){
                        timer.cancel();
                    }
                    finish();
                }

                @Override
                public void onAdShowedFullScreenContent() {

                    // Clearing the field makes later ticks' showAd calls do nothing, so the ad is
                    // shown at most once.
                    interstitialAd = null;
                    finish();
                }
            });
        }
    }

    // ===========================================================
    //  Load Ad
    // ===========================================================

    public void loadAd() {

        // Default request with no targeting options.
        AdRequest adRequest = new AdRequest.Builder().build();

        // The ad unit id comes from a string resource. The result arrives later through the
        // callback, while the countdown is already running.
        InterstitialAd.load(this,getString(R.string.id_splash_intro), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // With no ad, the splash skips waiting for the countdown and goes straight to
                // Principal.
                interstitialAd = null;
                stopTimer();
                Intent intent= new Intent(Intro.this,Principal.class);
                startActivity(intent);
                if (timer != null){
                    timer.cancel();
                }
                finish();
            }


            @Override
            public void onAdLoaded(InterstitialAd ad) {

                // Only stored here. The next countdown tick, at most about a second later, shows
                // it.
                interstitialAd = ad;
            }
        });
    }

    // ===========================================================
    //  Timer
    // ===========================================================

    public void startCountdown() {
        String initialSyncDate = "2021-06-23 14:37:50";
        String builtInSyncDate = "2021-06-23 14:37:50";
        String minutesSince = computeMinutesSince(initialSyncDate);
        // Minutes are measured from the stored date when PreferenceStore has one, otherwise from
        // builtInSyncDate. Each call also rewrites the current date.
        if (TextUtils.isEmpty(PreferenceStore.getInstance(getApplicationContext()).getStoredDate())){
            minutesSince = computeMinutesSince(builtInSyncDate);
        }else {
            minutesSince = computeMinutesSince(PreferenceStore.getInstance(getApplicationContext()).getStoredDate());
        }

        // 27000 ms total with 1000 ms ticks. CountDownTimer fires onTick once right after start
        // and then about once a second.
        timer = new CountDownTimer(27000, 1000) {
            public void onTick(long millisUntilFinished) {
                // The cast cannot overflow because millisUntilFinished never exceeds 27000.
                secondsLeft = ((int) millisUntilFinished) / 1000;
                adState = "";
                showAd();
            }

            public void onFinish() {
                stopTimer();
                if (timer != null){
                    timer.cancel();
                }
                // No ad was shown within the countdown, so the splash goes on to Principal.
                Intent intent= new Intent(Intro.this,Principal.class);
                startActivity(intent);
                finish();
            }
        }.start();
    }

    // ===========================================================
    //  Main
    // ===========================================================

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the splash to portrait. The SuppressLint annotation silences the lint warning
        // about a fixed orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.layout_not_intro_splash);

        // The listener is empty, so loading the ad does not wait for initialization to complete.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        progressBar = findViewById(R.id.progressBar);
        showProgress();

        // The ad load and the countdown, and with them showing the ad, start only when
        // NetworkUtils reports a connection.
        boolean isConnected = NetworkUtils.isConnected(this);
        if (isConnected) {
            connectionFlag = "*";
            loadAd();
            startCountdown();
        } else {
            // On the offline path neither an ad nor Principal is started. Pressing OK is the only
            // way out shown here.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.no_conexao_int))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            builder.show();
        }
    }

    public void onDestroy() {
        // Cancelling here keeps a running countdown from starting Principal after the activity is
        // gone.
        super.onDestroy();
        stopTimer();
    }

    public void onResume(){
        super.onResume();

        // Written on every resume, including the first one after onCreate.
        PreferenceStore.getInstance(this).setFlag("NAO");
    }
}
