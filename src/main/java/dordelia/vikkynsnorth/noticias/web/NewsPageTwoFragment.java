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
 * Fragment showing a WebView opened at link_not_02. When a link's last path segment differs from
 * the start link's, a share button appears. From then on each link is loaded either after the
 * Splash_Pausa screen, when an ad is cached, or after a short delay.
 */
public class NewsPageTwoFragment extends Fragment {
    private WebView webView;
    private String reloadUrl;
    boolean pageLoaded = true;
    private String requestPage;
    private ProgressBar mProgressBar;
    boolean redirected = false;
    private String expectedPage;
    private String lastRequestUrl;
    private boolean allowTitleUpdate = true;
    private boolean skipNextUpdate = false;
    private int navigatedAway = 0;
    /**
     * Static, so every instance overwrites it in onViewCreated and all share the last value.
     */
    public static String startUrl;
    /**
     * Static, so every instance of this fragment reads and replaces the same cached interstitial.
     */
    private static InterstitialAd interstitialAd;

    private int redirectCount; // Use an int variable to keep track of the number of redirects
    private FloatingActionButton fab;
    private ProgressDialog loadingDialog;
    /**
     * Pending action consumed by checkPendingAction: "1" shares the page, "2" reloads reloadUrl,
     * empty means none.
     */
    private String pendingAction = "";
    private String actionFlag = "";

    @Override
    public void onResume() {
        super.onResume();
        checkPendingAction();
    }

    /**
     * Runs after super.onResume(), and from openFullscreenAd when no ad is cached. Clears the
     * not-touchable flag that openFullscreenAd sets, then consumes pendingAction.
     */
    private void checkPendingAction() {
        hideProgress();

        // Cleared unconditionally, even when no action is pending.
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        if (!TextUtils.isEmpty(pendingAction)) {
            if ((pendingAction.equals("2"))) {
                // Clearing pendingAction first keeps the "1" check below from also firing in the same
                // call.
                pendingAction = "";
                actionFlag = "*";
                showProgress();
                android.os.Handler handler = new android.os.Handler();
                // Reloads the last URL seen by shouldOverrideUrlLoading after 2000 ms. If no link
                // has been followed yet, reloadUrl is null and nothing loads.
                handler.postDelayed(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if (reloadUrl != null) {
                            try {

                                webView.loadUrl(reloadUrl);
                            } catch (Exception e) {
                            }
                        }


                    }
                }, 2000);
            }

            if ((pendingAction.equals("1"))) {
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

                        // pageTitle is saved in onPageFinished. Example: link "L" and title "T"
                        // give "L - T". Before any page finishes it is null and the text ends in
                        // "null".
                        String shareText = getString(R.string.link_compartilhar)+ " - "+ pageTitle;
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.app_name));
                        sendIntent.putExtra(Intent.EXTRA_TEXT,shareText);

                        startActivity(Intent.createChooser(sendIntent,"Compartilhar via"));

                    }
                },1000);


            }

            // A new interstitial is requested only after a pending action was consumed.
            loadInterstitial();

        }


    }





    /**
     * Requests an interstitial for id_splash. The result arrives asynchronously in
     * interstitialAd, so an immediate openFullscreenAd still sees the previous value.
     */
    public void loadInterstitial() {
        // Defines the AdRequest.
        final AdRequest adRequest = new AdRequest.Builder().build();


        // Loads an ad with the AdRequest.
        InterstitialAd.load(requireActivity(), getString(R.string.id_splash), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // A null ad makes openFullscreenAd run pendingAction without the splash.
                interstitialAd = null;
            }
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                super.onAdLoaded(ad);
                interstitialAd = ad;
            }
        });

    }



    /**
     * Starts Splash_Pausa only when an interstitial is cached, and blocks window touches until
     * checkPendingAction clears the flag. With no ad cached the caller's pendingAction runs at once.
     */
    public void openFullscreenAd() {
        // Checks if the InterstitialAd has been loaded.
        if (interstitialAd != null) {
            requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);


            Intent intent = new Intent(getActivity(), Splash_Pausa.class);
            startActivity(intent);

        } else {
            checkPendingAction();
        }
    }



    /**
     * Hides the bar only if visible, so repeated calls are harmless.
     */
    private void hideProgress() {
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private String  pageTitle;
    private String currentURL;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



        loadInterstitial();
        startUrl = getString(R.string.link_not_02);


        // This local shadows the webView field, which is assigned only in
        // shouldOverrideUrlLoading.
        AdBlockerWebView webView = view.findViewById(R.id.webView);
        mProgressBar = view.findViewById(R.id.progressBar);

        fab = view.findViewById(R.id.fab);
        // Stays hidden until a link leaving the start page is intercepted.
        fab.setVisibility(View.INVISIBLE);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With a stored count of 2 or more, the share runs from checkPendingAction, behind
                // the splash screen when an ad is cached. Otherwise it runs here after 1000 ms.
                if (ValueUtils.toLong(PreferenceStore.getInstance(getActivity()).getStoredValue()) >= 2 ) {
                    pendingAction = "1";
                    openFullscreenAd();
                } else {

                    pendingAction = "";
                    hideProgress();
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
                            String shareText = getString(R.string.link_compartilhar)+ " - "+ pageTitle;
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.app_name));
                            sendIntent.putExtra(Intent.EXTRA_TEXT,shareText);
                            startActivity(Intent.createChooser(sendIntent,"Compartilhar via"));
                        }
                    },1000);
                    loadInterstitial();
                }
            }
        });








        // Exceptions from enabling ad blocking or from the first load are swallowed.
        try {
            webView.setAdBlockEnabled(true);
            webView.loadUrl(startUrl);
        } catch (Exception e) {  }




        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setBuiltInZoomControls(true);

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;
                    switch (keyCode) {
                        // Back navigates history only when there is some; returning false lets the
                        // key reach the activity.
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                fab.setVisibility(View.INVISIBLE);
                                redirectCount = 0;
                                webView.goBack();
                                return true;

                            }
                    }
                }

                return false;
            }

        });


        // Shown once here, reshown on every onPageStarted and dismissed on onPageFinished.
        // Cancelable, so back can close it during a slow load.
        loadingDialog = ProgressDialog.show(getActivity(),getString(R.string.news01) ,getString(R.string.news02), false);
        loadingDialog.setCancelable(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void
            onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // redirected marks a link intercepted while the previous page was still loading.
                // That finish clears it and leaves pageLoaded false.
                if (redirected == false){
                    pageLoaded = true;
                } else  redirected = false;


                // Both branches save the URL and title the same way; only this one also hides the
                // fab.
                if (navigatedAway == 0 ){

                    fab.setVisibility(View.INVISIBLE);
                    // allowTitleUpdate becomes true whenever skipNextUpdate is false, so the save is skipped only when
                    // skipNextUpdate is true, and for one finish only.
                    if (skipNextUpdate == false) {
                        allowTitleUpdate = true;
                    }

                    if (allowTitleUpdate == false || skipNextUpdate == true) {
                        skipNextUpdate = false;
                    } else {
                        currentURL = view.getUrl();
                        pageTitle = view.getTitle();
                    }


                } else {

                    if (skipNextUpdate == false) {
                        allowTitleUpdate = true;
                    }

                    if (allowTitleUpdate == false || skipNextUpdate == true) {
                        skipNextUpdate = false;
                    } else {
                        currentURL = view.getUrl();
                        pageTitle = view.getTitle();
                    }

                }

                loadingDialog.dismiss();
            }
            @Override
            public void
            onPageStarted(WebView view, String url, Bitmap favicon) {
                pageLoaded = false;
                loadingDialog.show();

            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            }

            @SuppressLint("RestrictedApi")
            @Override

            public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
                if (pageLoaded == true) {

                } else {
                    redirected = true;
                }
                pageLoaded = false;

                // Compare the last path segment of the start link with the one being opened
                expectedPage=getString(R.string.link_not_02);
                // Last path segment of the start link, e.g. ".../noticias/esporte" gives
                // "esporte". With no '/', the index is -1 and the whole string is kept.
                int lastIndex = expectedPage.lastIndexOf('/');
                expectedPage = expectedPage.substring(lastIndex+1);

                reloadUrl = request.getUrl().toString();
                redirectCount = redirectCount + 1;
                lastRequestUrl = request.getUrl().toString();

                // Kept so checkPendingAction can reload reloadUrl on this view.
                NewsPageTwoFragment.this.webView = view;
                requestPage = request.getUrl().toString();
                int requestIndex = requestPage.lastIndexOf('/');
                requestPage = requestPage.substring(requestIndex+1);

                // A matching last segment counts as the start page. navigatedAway is never set back to
                // 0 in this class, so after the first other link, every later link goes through
                // the routing below.
                if (expectedPage.equals(requestPage)) {
                    fab.setVisibility(View.INVISIBLE);

                } else {

                    fab.setVisibility(View.VISIBLE);
                    navigatedAway = 1;

                }

                while (navigatedAway == 1 ) {
                    // With a count of 2 or more, the link loads later from checkPendingAction via
                    // reloadUrl. Otherwise it loads here after 1500 ms.
                    if (ValueUtils.toLong(PreferenceStore.getInstance(getActivity()).getStoredValue()) >= 2 ) {
                        pendingAction = "2";
                        openFullscreenAd();
                    }
                    else {
                        pendingAction = "";
                        actionFlag = "*";
                        showProgress();
                        android.os.Handler handler = new android.os.Handler();
                        handler.postDelayed(new java.lang.Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                try {
                                    view.loadUrl(request.getUrl().toString());
                                } catch (Exception e) {  }
                            }
                        },1500);
                        loadInterstitial();
                    } break;

                }

                // Once navigatedAway is 1 the WebView never loads a link by itself. While it is 0, a
                // link matching the start page loads as usual.
                return navigatedAway == 1;

            }
        });

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.not_fragment, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadingDialog.dismiss();
    }
}
