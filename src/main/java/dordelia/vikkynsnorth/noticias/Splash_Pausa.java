/*
 * Full-screen pause that loads one interstitial and finishes on whichever comes first: a load
 * failure, a show failure or the user dismissing the ad. The spinner stays visible for the whole
 * wait, and the activity never finishes itself before one of those callbacks.
 */
package dordelia.vikkynsnorth.noticias;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Pause screen opened before a gated action. It shows an interstitial and finishes when the ad is
 * dismissed, fails to load or fails to show, so that the caller's onResume runs the action that
 * waits.
 */
public class Splash_Pausa extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_not_intro_splash);

        ProgressBar progressBar = findViewById(R.id.progressBar);
        // The spinner is the only thing on screen until the ad appears or the activity closes.
        progressBar.setVisibility(View.VISIBLE);

        AdRequest adRequest = new AdRequest.Builder().build();

        // A new load starts on every onCreate, since nothing is kept in savedInstanceState; the
        // unit id comes from the id_splash string.
        InterstitialAd.load(this, getString(R.string.id_splash), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                finish();
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // The callback is attached before show so that dismissal or a show failure reaches
                // finish.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        finish();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        finish();
                    }
                });
                // finish runs later from the callback, not here, so the pause stays behind the ad
                // until it closes.
                ad.show(Splash_Pausa.this);
            }
        });
    }
}
