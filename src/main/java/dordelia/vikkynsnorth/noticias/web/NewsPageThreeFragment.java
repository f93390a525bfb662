/*
 * Shows an ad-blocking WebView opened at a configured link and intercepts every link the page then
 * follows. shouldOverrideUrlLoading compares the last path segment of each request with the start
 * link's, and the first mismatch sets navigatedAway for good. From then on the WebView loads
 * nothing itself: a stored value read through PreferenceStore picks the route. At 2 or more,
 * pendingAction is set and openSplashAd either starts Splash_Pausa with touches blocked, to be
 * resumed through onResume, or calls handlePendingAction directly. Below 2, a Handler runs the
 * load or share after a delay.
 */
package dordelia.vikkynsnorth.noticias.web;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.islamdidarmd.adblockerwebview.AdBlockerWebView;

import dordelia.vikkynsnorth.noticias.PreferenceStore;
import dordelia.vikkynsnorth.noticias.R;
import dordelia.vikkynsnorth.noticias.Splash_Pausa;
import dordelia.vikkynsnorth.noticias.ValueUtils;

/**
 * Fragment showing a WebView opened at link_not_03. A link whose last path segment differs from
 * the start link's reveals a share button. Every later link is then loaded either after the
 * Splash_Pausa screen, when an ad is cached, or after a delay.
 */
public class NewsPageThreeFragment extends Fragment {

    /**
     * Static, so it holds the value written by whichever instance ran onViewCreated last.
     */
    public static String startUrl;
    /**
     * The view last passed to shouldOverrideUrlLoading. It is null until the first intercepted
     * link and is always set in the same call as reloadUrl.
     */
    private WebView webView;
    private String lastRequestUrl;
    /**
     * Both keep only the text after the last '/', so any two URLs ending in "/item-5" count as the
     * same page. A query string stays part of the segment, so "item-5?x=1" differs.
     */
    private String expectedPage;
    private String requestPage;
    private int redirectCount;
    /**
     * Written only by onPageFinished. The delayed share reads pageTitle when it runs, so it
     * carries the title of the last finished page.
     */
    private String currentUrl;
    private String pageTitle;
    private String actionFlag = "";
    private String pendingTarget;
    private boolean allowTitleUpdate = true;
    private boolean skipNextUpdate = false;
    /**
     * Starts at 0 and is set to 1 only in shouldOverrideUrlLoading. Nothing resets it, not even
     * the back key, so routing stays on for the fragment's life.
     */
    private int navigatedAway = 0;
    /**
     * pageLoaded is false from a page start or an intercepted link until a finish. redirected
     * marks a link that was intercepted while pageLoaded was already false.
     */
    boolean pageLoaded = true;
    boolean redirected = false;
    /**
     * "1" means share and "2" means load reloadUrl. It starts as null, which TextUtils.isEmpty
     * treats the same as empty.
     */
    private String pendingAction;
    private String reloadUrl;
    /**
     * Shared by every instance of this class and only tested for null here. A non-null value sends
     * openSplashAd to Splash_Pausa.
     */
    private static InterstitialAd interstitialAd;
    private ProgressBar progressBar;
    private FloatingActionButton shareFab;
    /**
     * Created once in onViewCreated, shown again on each page start and dismissed on each finish
     * and in onDestroyView.
     */
    private ProgressDialog loadingDialog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The load is asynchronous. Starting it here gives an ad a chance to be cached before the
        // first routed link.
        loadInterstitial();
        startUrl = getString(R.string.link_not_03);

        AdBlockerWebView customWebView = view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progressBar);
        shareFab = view.findViewById(R.id.fab);
        // Stays hidden until a link leaves the start page.
        shareFab.setVisibility(View.INVISIBLE);
        shareFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With 2 or more credits, the share runs from handlePendingAction, behind the splash
                // screen when an ad is cached. Otherwise it runs here after 1000 ms.
                long credits = ValueUtils.toLong(PreferenceStore.getInstance(getActivity()).getStoredValue());
                if (credits >= 2) {
                    pendingAction = "1";
                    openSplashAd();
                } else {
                    pendingTarget = "";
                    hideProgress();
                    actionFlag = "*";
                    showProgress();
                    // A Handler built with no arguments posts to the current thread's looper. This
                    // click runs on the main thread, so the share runs there too.
                    android.os.Handler handler = new android.os.Handler();
                    handler.postDelayed(new java.lang.Runnable() {
                        @Override
                        public void run() {
                            // A page left within the delay shares nothing.
                            if (!isAdded()) {
                                return;
                            }
                            hideProgress();
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            String shareText = getString(R.string.link_compartilhar) + " - " + pageTitle;
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(Intent.createChooser(sendIntent, "Compartilhar via"));
                        }
                    }, 1000);
                    // Requests a fresh ad so that a later routed action can go through the splash
                    // screen.
                    loadInterstitial();
                }
            }
        });

        // Exceptions are swallowed, so the settings and listeners below are still applied even if
        // this load throws.
        try {
            customWebView.setAdBlockEnabled(true);
            customWebView.loadUrl(startUrl);
        } catch (Exception ignored) {
        }

        customWebView.getSettings().setJavaScriptEnabled(true);
        customWebView.getSettings().setBuiltInZoomControls(true);

        // Only a back key-down with history is consumed. It hides the share button and goes back
        // but leaves navigatedAway at 1, so later links are still routed.
        customWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                        shareFab.setVisibility(View.INVISIBLE);
                        redirectCount = 0;
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        // The fourth argument is indeterminate, not cancelable. The next line is what lets back
        // dismiss the dialog.
        loadingDialog = ProgressDialog.show(getActivity(), getString(R.string.news01), getString(R.string.news02), false);
        loadingDialog.setCancelable(true);

        customWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageLoaded = false;
                loadingDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Example: a link is intercepted while page A is still loading, so redirected
                // becomes true and pageLoaded false. The next finish clears redirected and keeps
                // pageLoaded false until a later finish.
                if (!redirected) {
                    pageLoaded = true;
                } else {
                    redirected = false;
                }
                // Before navigating away, every finish hides the share button. After that, the
                // button keeps the visibility shouldOverrideUrlLoading gave it. The title-saving
                // steps are the same in both branches.
                if (navigatedAway == 0) {
                    shareFab.setVisibility(View.INVISIBLE);

                    if (!skipNextUpdate) {
                        allowTitleUpdate = true;
                    }
                    // A true skipNextUpdate makes this finish skip the save and clears the flag,
                    // so a skip covers one finish only.
                    if (allowTitleUpdate && !skipNextUpdate) {
                        currentUrl = view.getUrl();
                        pageTitle = view.getTitle();
                    } else {
                        skipNextUpdate = false;
                    }
                } else {
                    if (!skipNextUpdate) {
                        allowTitleUpdate = true;
                    }
                    if (allowTitleUpdate && !skipNextUpdate) {
                        currentUrl = view.getUrl();
                        pageTitle = view.getTitle();
                    } else {
                        skipNextUpdate = false;
                    }
                }
                // Dismissed on every finish. A page that never finishes leaves the dialog up,
                // though it can still be cancelled.
                loadingDialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }

            @SuppressLint("RestrictedApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
                if (!pageLoaded) {
                    redirected = true;
                }
                pageLoaded = false;

                // Compare the last path segment of the start link with the one being opened
                expectedPage = getString(R.string.link_not_03);
                // lastIndexOf returns -1 when there is no '/', so substring(0) keeps the whole
                // string. A link ending in '/' yields an empty segment.
                int lastIndex = expectedPage.lastIndexOf('/');
                expectedPage = expectedPage.substring(lastIndex + 1);

                redirectCount = redirectCount + 1;
                // Saved with webView so that the "2" action in handlePendingAction can load this
                // URL later.
                reloadUrl = request.getUrl().toString();
                lastRequestUrl = request.getUrl().toString();
                webView = view;
                requestPage = request.getUrl().toString();
                int requestIndex = requestPage.lastIndexOf('/');
                requestPage = requestPage.substring(requestIndex + 1);

                if (expectedPage.equals(requestPage)) {
                    shareFab.setVisibility(View.INVISIBLE);
                } else {
                    shareFab.setVisibility(View.VISIBLE);
                    navigatedAway = 1;
                }

                // This check runs for the link that set the flag as well, so the first off-page
                // link is itself routed.
                if (navigatedAway == 1) {
                    long credits = ValueUtils.toLong(PreferenceStore.getInstance(getActivity()).getStoredValue());
                    // With an ad cached, the link loads only after the app resumes from
                    // Splash_Pausa. With none cached, openSplashAd calls handlePendingAction at
                    // once, which posts the load after 2000 ms. If several links arrive first,
                    // only the last reloadUrl is loaded.
                    if (credits >= 2) {
                        pendingAction = "2";
                        openSplashAd();
                    } else {
                        pendingTarget = "";
                        actionFlag = "*";
                        showProgress();
                        android.os.Handler handler = new android.os.Handler();
                        handler.postDelayed(new java.lang.Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if (request.getUrl().toString() != null) {
                                    try {
                                        // The captured parameter view is used here, not the
                                        // webView field.
                                        view.loadUrl(request.getUrl().toString());
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }, 1500);
                        loadInterstitial();
                    }
                }
                // Once navigatedAway is set the WebView never loads a link itself. Before that, a
                // link matching the start page loads as usual.
                return navigatedAway == 1;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // handlePendingAction touches progressBar, which onViewCreated sets before any resume. It
        // also runs on the first resume and after Splash_Pausa closes.
        handlePendingAction();
    }

    /**
     * Runs after super.onResume(), and from openSplashAd when no ad is cached. Clears the
     * not-touchable flag set by openSplashAd, even when nothing is pending.
     */
    private void handlePendingAction() {
        hideProgress();
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Each branch empties pendingAction before posting, so a later resume does not run the
        // same action again.
        if (!TextUtils.isEmpty(pendingAction)) {
            if (pendingAction.equals("2")) {
                pendingAction = "";
                actionFlag = "*";
                showProgress();
                android.os.Handler handler = new android.os.Handler();
                // The delayed load reads reloadUrl when it runs, so a link intercepted during the
                // 2000 ms replaces the one pending.
                handler.postDelayed(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if (reloadUrl != null) {
                            try {
                                webView.loadUrl(reloadUrl);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }, 2000);
            }
            if (pendingAction.equals("1")) {
                pendingAction = "";
                actionFlag = "*";
                showProgress();
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        // A page left within the delay shares nothing.
                        if (!isAdded()) {
                            return;
                        }
                        hideProgress();
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        String shareText = getString(R.string.link_compartilhar) + " - " + pageTitle;
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(Intent.createChooser(sendIntent, "Compartilhar via"));
                    }
                }, 1000);
            }

            // Reached only when an action was pending, so a resume with nothing to do starts no ad
            // load.
            loadInterstitial();
        }
    }

    /**
     * Only changes the bar when it is visible.
     */
    private void hideProgress() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Starts Splash_Pausa and blocks touches only when an ad is cached. Otherwise the pending
     * action runs at once.
     */
    public void openSplashAd() {
        if (interstitialAd != null) {
            // setFlags takes the flag and a mask. Touches stay blocked until handlePendingAction
            // clears the flag on the next resume, or until it runs at once when no ad is cached.
            requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Intent intent = new Intent(getActivity(), Splash_Pausa.class);
            startActivity(intent);
        } else {
            handlePendingAction();
        }
    }

    /**
     * Each result overwrites the shared field. A failed load therefore clears an ad cached by an
     * earlier call, and requireActivity throws if the fragment is not attached.
     */
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(requireActivity(), getString(R.string.id_splash), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // A null ad makes openSplashAd run the pending action without the splash.
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                super.onAdLoaded(ad);
                interstitialAd = ad;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(R.layout.not_fragment, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // loadingDialog is set in onViewCreated, which runs whenever onCreateView returned a view,
        // so it is non-null here.
        loadingDialog.dismiss();
    }
}
