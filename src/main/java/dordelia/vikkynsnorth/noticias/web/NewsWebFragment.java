/*
 * Loads a news article in an ad-blocking WebView and gates two actions behind an interstitial
 * pause screen once the stored counter date is two or more days old: following a link off the
 * start page, and sharing the page title. onViewCreated wires the floating button, the back key
 * and a WebViewClient that records the title of each finished page and, after the first link that
 * leaves the start page, takes over every later link load. A gated action stores its code in
 * pendingAction, makes the window untouchable and opens Splash_Pausa. onResume restores touch,
 * runs the stored action after a delay and requests a fresh ad. The static interstitialAd, filled
 * asynchronously by loadInterstitialAd, decides whether the pause screen opens or onResume runs at
 * once.
 */
package dordelia.vikkynsnorth.noticias.web;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.islamdidarmd.adblockerwebview.AdBlockerWebView;

import dordelia.vikkynsnorth.noticias.DateUtils;
import dordelia.vikkynsnorth.noticias.PreferenceStore;
import dordelia.vikkynsnorth.noticias.R;
import dordelia.vikkynsnorth.noticias.Splash_Pausa;

/**
 * Shows one news page in an ad-blocking web view, with a floating button that shares the current
 * page title. Leaving the start page and sharing are both gated on the days since the stored
 * counter date. At two or more days, Splash_Pausa opens first when an ad is loaded, and the action
 * finishes in onResume through pendingAction.
 */
public class NewsWebFragment extends Fragment {

    /**
     * Hidden until a link leaves the start page. shouldOverrideUrlLoading shows it; the back key
     * and any page finish while navigated is 0 hide it again.
     */
    private FloatingActionButton	fab;
    /**
     * Static, so every instance of this class shares the last loaded ad. showInterstitial opens
     * Splash_Pausa only while this is non-null.
     */
    private static InterstitialAd	interstitialAd;

    /**
     * Null until the first intercepted link stores the callback's view here; the delayed reload in
     * onResume loads retryURL through it.
     */
    private WebView						webView;
    private ProgressBar					progressBar;
    /**
     * Used with redirecting to tell a redirect hop from a fresh load: a link requested while this
     * is false sets redirecting, and the next onPageFinished then clears redirecting instead of
     * marking the page finished.
     */
    boolean								pageFinished		= true;
    boolean								redirecting			= false;
    private boolean						recordURL			= true;
    private String						retryURL;
    /**
     * Title of the last finished page; both share paths append it to the link_compartilhar string,
     * joined with " - ".
     */
    private String						pageTitle;
    private String						pageURL;
    private String						currentName;
    /**
     * Static and overwritten by each onViewCreated call, so it holds the link of the most recently created
     * instance.
     */
    public static String							linkURL;
    private String						linkName;
    private int							backCount;
    /**
     * "1" means a share is waiting and "2" means reloading retryURL is waiting. Null or empty
     * means onResume has nothing to do.
     */
    private String						pendingAction;
    private boolean						skipRecord			= false;
    /**
     * 0 while only the start page has been seen. The first link whose last path segment differs
     * from the start link's sets it to 1, and no shown code sets it back.
     */
    private int							navigated			= 0;
    private String						pendingMark			= "";
    private String requestURL;
    /**
     * Blocking dialog created in onViewCreated. It is shown again on every page start and
     * dismissed on every page finish and in onDestroyView.
     */
    private ProgressDialog pd;

    public NewsWebFragment() {
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.not_fragment, container, false);
    }
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the asynchronous ad load early, so an ad may be ready by the first gated action.
        loadInterstitialAd();
        linkURL = getString(R.string.link_not_04);
        final AdBlockerWebView webPage = view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progressBar);
        fab = view.findViewById(R.id.fab);
        fab.setVisibility(View.INVISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( final View view) {
                final PreferenceStore preferenceStore = PreferenceStore.getInstance(getActivity());
                final String counterDate = preferenceStore.getFirstDate();
                final long counterDays = DateUtils.daysSince(counterDate);
                // For example, a counter date three days back gives 3, so the share waits until
                // the pause screen has been shown, if an ad is loaded.
                if (counterDays >= 2) {
                    pendingAction = "1";
                    showInterstitial();
                }else {
                    // Clearing the code keeps a later onResume from sharing a second time.
                    pendingAction = "";
                    hideProgress();
                    pendingMark = "*";
                    showProgress();
                    // The Handler binds to the current thread's Looper, the main thread in a click
                    // callback, so the share runs on the UI thread after 1000 ms.
                    final Handler waitHandler = new Handler();
                    waitHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A page left within the delay shares nothing.
                            if (!isAdded()) {
                                return;
                            }
                            hideProgress();
                            final Intent share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            final String shareMe = getString(R.string.link_compartilhar)+ " - "
                                    +pageTitle;
                            share.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            share.putExtra(android.content.Intent.EXTRA_TEXT, shareMe);
                            startActivity(Intent.createChooser(share, "Compartilhar via"));
                        }
                    }, 1000);
                    // Requested while the share waits, so the next gated action can find a loaded
                    // ad.
                    loadInterstitialAd();
                }
            }
        });
        try{
            webPage.setAdBlockEnabled(true);
        webPage.loadUrl(linkURL);
        }catch (final Exception ex){

        }

        // Enable JavaScript
        final WebSettings webSettings = webPage.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Back steps through the web view's own history and consumes the key. With no history it
        // returns false, and the host activity handles back.
        webPage.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( final View v, final int keyCode, final KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    final WebView webView = (WebView) v;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                fab.setVisibility(View.INVISIBLE);
                                backCount = 0;
                                webView.goBack();

                                return true;
                            }
                            break;
                    }
                }
                return false;
            }
        });
        pd = ProgressDialog.show(getActivity(), getString(R.string.news01),
                getString(R.string.news02), false);
        // Cancelable, so the user can dismiss it with back while a slow page loads.
        pd.setCancelable(true);
        webPage.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError( final WebView view, final WebResourceRequest request,
                                         final WebResourceError error) {

            }

            @Override
            public void onPageFinished( final WebView view, final String url) {
                super.onPageFinished(view, url);

                if (!redirecting) {
                    pageFinished = true;
                } else {
                    redirecting = false;
                }

                // Both branches record the URL and title the same way; only the start-page branch
                // also hides the button.
                if (navigated == 0) {
                    fab.setVisibility(View.INVISIBLE);
                    if (!skipRecord) {
                        recordURL = true;
                    }
                    if (!recordURL || skipRecord) {
                        skipRecord = false;
                    } else {
                        // Taken from the view rather than the url argument, so the stored title is
                        // the one the finished page reports.
                        pageURL = view.getUrl();
                        pageTitle = view.getTitle();

                    }
                }else {
                    if (!skipRecord) {
                        recordURL = true;
                    }
                    if (!recordURL || skipRecord) {
                        skipRecord = false;
                    } else {
                        pageURL = view.getUrl();
                        pageTitle = view.getTitle();

                    }
                }

                // Dismissed on every finish, redirect hops included; onPageStarted shows it again
                // for the next load.
                pd.dismiss();
            }

            @Override
            public void onPageStarted( final WebView view, final String url, final Bitmap favicon) {
                pageFinished = false;
                // Also runs for the delayed loadUrl calls, so the dialog covers those loads too.
                pd.show();

            }

            @SuppressLint("RestrictedApi")
            @Override
            public boolean shouldOverrideUrlLoading( final WebView webView,
                                                     final WebResourceRequest request) {

                if (!pageFinished) {
                    redirecting = true;
                }

                pageFinished = false;
                // Keeps the last path segment of the start link. For example "a/b/c" gives "c";
                // with no slash, lastIndexOf returns -1 and substring(0) keeps the whole string.
                linkName = getString(R.string.link_not_04);
                int startName = linkName.lastIndexOf('/');
                linkName = linkName.substring(startName + 1);

                backCount++;
                // The URL onResume reloads after 2000 ms once a gated navigation returns from the
                // pause screen.
                retryURL = request.getUrl().toString();
                requestURL = request.getUrl().toString();
                // Kept so onResume can reload retryURL later; both are assigned together here.
                NewsWebFragment.this.webView = webView;
                currentName = request.getUrl().toString();
                startName = currentName.lastIndexOf('/');
                currentName = currentName.substring(startName + 1);

                // Only last segments are compared, and any query stays part of them: "x/c?p=1"
                // gives "c?p=1", which does not equal "c". A link back to the start segment hides
                // the button but leaves navigated at 1.
                if (linkName.equals(currentName)) {
                    fab.setVisibility(View.INVISIBLE);

                } else {
                    fab.setVisibility(View.VISIBLE);
                    navigated = 1;
                }

                // Checked after the branch above, so the very link that first sets navigated is
                // already gated.
                if (navigated == 1) {
                    final PreferenceStore preferenceStore = PreferenceStore.getInstance(getActivity());
                    final String counterDate = preferenceStore.getFirstDate();
                    final long counterDays = DateUtils.daysSince(counterDate);
                    if (counterDays >= 2) {
                        // With an ad loaded, the load waits for onResume. Without one,
                        // showInterstitial calls onResume directly, which still waits 2000 ms
                        // before loading retryURL.
                        pendingAction = "2";
                        showInterstitial();
                    }else {
                        pendingAction = "";
                        pendingMark = "*";
                        showProgress();
                        final Handler waitHandler = new Handler();
                        waitHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                try {
                                    // A loadUrl call from code does not pass through
                                    // shouldOverrideUrlLoading, so this load is not intercepted or
                                    // gated again.
                                    webView.loadUrl(request.getUrl().toString());
                                }catch (final Exception e) {

                                }
                            }
                        }, 1500);
                        loadInterstitialAd();

                    }
                }
                // Once navigated is 1 the web view never loads the link itself: it loads after
                // 1500 ms, or in onResume after 2000 ms. While navigated is 0 it loads as usual.
                return navigated == 1;
            }
        });


    }
    /**
     * Does not display the ad object itself. It sets FLAG_NOT_TOUCHABLE on the host window and
     * opens Splash_Pausa. onResume clears that same flag. Without a loaded ad onResume runs the
     * pending action at once.
     */
    public void showInterstitial() {
        if (interstitialAd != null) {
            final Window window = NewsWebFragment.this.requireActivity().getWindow();
            // Passing the same value as flag and mask turns on only FLAG_NOT_TOUCHABLE and leaves
            // the other window flags as they were; touches on this window are dropped until
            // onResume.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Intent intent= new Intent(getActivity(), Splash_Pausa.class);
            startActivity(intent);
        } else {
            // The pending action runs as it would on return from Splash_Pausa.
            onResume();
        }
    }
    /**
     * Each call starts a new asynchronous load, and the latest callback to arrive decides the
     * shared static field.
     */
    public void loadInterstitialAd() {
        final AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(NewsWebFragment.this.requireActivity(), getString(R.string.id_splash), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad( final LoadAdError loadAdError) {
                // A failed load drops any earlier ad, so the next gated action skips the pause
                // screen.
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded( final InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                // The parameter shadows the static field, so the class name is needed to assign
                // it.
                NewsWebFragment.interstitialAd = interstitialAd;
            }
        });
    }
    /**
     * Runs on every resume, including the return from Splash_Pausa and the direct call from
     * showInterstitial, so the untouchable flag is cleared before anything else happens.
     */
    @Override
    public void onResume() {
        super.onResume();
        hideProgress();
        final Window window = NewsWebFragment.this.requireActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Each branch clears pendingAction before its delay starts, so at most one action runs per
        // call, and a second resume within the delay finds nothing to do.
        if (!TextUtils.isEmpty(pendingAction)) {
            if (pendingAction.equals("2")) {
                pendingAction = "";
                pendingMark = "*";
                showProgress();
                final Handler waitHandler = new Handler();
                waitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        // retryURL and webView are assigned together in shouldOverrideUrlLoading,
                        // so a non-null retryURL means webView is set as well.
                        if (retryURL != null) {
                            try {
                                webView.loadUrl(retryURL);
                            }catch (final Exception e) {
                            }
                        }
                    }

                }, 2000);

            }
            if (pendingAction.equals("1")) {
                pendingAction = "";
                pendingMark = "*";
                showProgress();
                final Handler waitHandler = new Handler();
                waitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A page left within the delay shares nothing.
                        if (!isAdded()) {
                            return;
                        }
                        hideProgress();
                        final Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        final String shareMe = getString(R.string.link_compartilhar) + " - "
                                + pageTitle;
                        share.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        share.putExtra(Intent.EXTRA_TEXT, shareMe);
                        startActivity(Intent.createChooser(share, "Compartilhar via"));

                    }
                }, 1000);

            }
            // A new ad is requested only when an action was pending.
            loadInterstitialAd();
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the dialog together with the view, so it does not stay on screen over the
        // activity.
        pd.dismiss();
    }
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }
    private void hideProgress() {
        // Changes only a visible bar, so a bar that is already hidden or gone is left as it is.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
