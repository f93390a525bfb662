/*
 * Shows news pages in an ad-blocking WebView and offers a share button once the user leaves the
 * home page. After that point, each tapped link and each share waits either for the Splash_Pausa
 * activity or for a short delay. onViewCreated picks the start URL and sets up the WebViewClient.
 * shouldOverrideUrlLoading compares each link's file name with the home file name and switches
 * pageState to 1 when they differ. The deferred work is held in pendingAction ("1" share, "2" load
 * pendingUrl). onResume runs it through handlePendingAction after Splash_Pausa closes. The static
 * interstitialAd, refreshed by loadInterstitial, decides which route openSplashScreen takes.
 */
package dordelia.vikkynsnorth.noticias.web;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.islamdidarmd.adblockerwebview.AdBlockerWebView;

import java.util.HashMap;

import dordelia.vikkynsnorth.noticias.HttpPoster;
import dordelia.vikkynsnorth.noticias.PreferenceStore;
import dordelia.vikkynsnorth.noticias.R;
import dordelia.vikkynsnorth.noticias.Splash_Pausa;
import dordelia.vikkynsnorth.noticias.ValueUtils;

public class WebPageFragment extends Fragment {

  private String pageUrl;
  private String pageTitle;
  private ProgressBar progressBar;
  private FloatingActionButton shareFab;
  private WebView webView;
  private String lastUrl;
  /**
   * False from onPageStarted until onPageFinished. shouldOverrideUrlLoading reads it to tell
   * whether a new link arrived before the previous page finished.
   */
  boolean pageFinished = true;
  private String currentFileName;
  private String homeFileName;
  /**
   * Increases by one for each intercepted link and is set to 0 when the back key goes back in
   * history.
   */
  private int navigationCount;
  /**
   * Set when a link is intercepted while a page is still loading. The next onPageFinished clears
   * it instead of setting pageFinished.
   */
  boolean redirecting = false;
  private boolean recordUrl = true;
  private boolean skipRecord = false;
  /**
   * 0 until the first intercepted link whose file name differs from the home file. Then 1, and
   * nothing here sets it back to 0.
   */
  private int pageState = 0;
  /**
   * Static, so these are shared by every instance. packageName and registrationCount are read by
   * the background post in onViewCreated.
   */
  public static String startUrl;
  private String pendingUrl;
  public static String packageName;
  public static String registrationCount;
  /**
   * Empty means nothing is pending, "1" means share, and "2" means load pendingUrl.
   * handlePendingAction reads and clears it.
   */
  private String pendingAction;
  public static String lastPackage;
  private String shareFlag = "";
  private ProgressDialog progressDialog;
  /**
   * Static, so a loaded ad outlives this fragment instance. Each completed load callback
   * overwrites it.
   */
  private static com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;

  int spareCount = 0;
  Boolean trueFlag = true;
  Boolean falseFlag = false;

  /**
   * Runs from onResume(), and from openSplashScreen when no ad is loaded. It clears
   * FLAG_NOT_TOUCHABLE set by openSplashScreen so touches work again.
   * Action "2" reloads pendingUrl after 2000 ms, and "1" opens the share chooser after 1000 ms.
   * Each clears pendingAction before posting so a repeat call does nothing.
   */
  private void handlePendingAction(){

    hideProgress();
    requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    // A null or empty action only hides progress and clears the touch flag. No interstitial is
    // requested.
    if(!TextUtils.isEmpty(pendingAction)) {

      if (pendingAction.equals("2")) {
        pendingAction = "";
        shareFlag = "*";
        showProgress();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          public void run() {
            hideProgress();
            if (pendingUrl != null) {
              try {
                webView.loadUrl(pendingUrl);
              } catch (Exception e) {
              }
            }
          }
        }, 2000);
      }
      // The "2" branch has already emptied pendingAction, so one call never runs both branches.
      if (pendingAction.equals("1")) {
        pendingAction = "";
        shareFlag = "*";
        showProgress();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          public void run() {
            // A page left within the delay shares nothing.
            if (!isAdded()) {
              return;
            }
            hideProgress();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            String txtmsg = getString(R.string.link_compartilhar) + " - " + pageTitle;
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, txtmsg);
            startActivity(Intent.createChooser(sendIntent, "Compartilhar via"));
          }
        }, 1000);
      }

      // Requests a new interstitial so the next gated link or share has an ad to check.
      loadInterstitial();
    }

  }

  /**
   * INVISIBLE keeps the bar's layout space, so the page does not shift when it appears again.
   */
  private void hideProgress(){
    if(progressBar.getVisibility() == View.VISIBLE){
      progressBar.setVisibility(View.INVISIBLE);
    }
  }

  private void showProgress(){
    progressBar.setVisibility(View.VISIBLE);
  }

  @Override
  public void onResume(){
    super.onResume();

    handlePendingAction();

  }


  @Override
  @SuppressLint("SetJavaScriptEnabled")
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    progressBar = view.findViewById(R.id.progressBar);

    packageName  = getString(R.string.meu_pacote);
    lastPackage = "";

    loadInterstitial();

    // Uses the stored link only when it is non-empty, differs from the last link opened, and the
    // open-link option is "Sim". It is then saved as the last link, so the same link opens once.
    // Otherwise the start URL is the link_not_01 string resource.
    if(!TextUtils.isEmpty(PreferenceStore.getInstance(requireActivity()).getLinkUrl()) && !PreferenceStore.getInstance(requireActivity()).getLinkUrl().equals(PreferenceStore.getInstance(requireActivity()).getLastLinkUrl()) && PreferenceStore.getInstance(requireActivity()).getOpenLinkOption().equals("Sim")) {
      startUrl = PreferenceStore.getInstance(requireActivity()).getLinkUrl();
      PreferenceStore.getInstance(requireActivity()).setLinkFlag("");
      PreferenceStore.getInstance(requireActivity()).setLastLinkUrl(PreferenceStore.getInstance(requireActivity()).getLinkUrl());
      if(!TextUtils.isEmpty(PreferenceStore.getInstance(requireActivity()).getRegistration())) {
        // Parses the stored registration as an int and adds one: "4" is sent as "5". A value that
        // is not a number makes parseInt throw NumberFormatException.
        registrationCount = String.valueOf(Integer.parseInt(PreferenceStore.getInstance(requireActivity()).getRegistration()) + 1);

        // Posts pacote and registro to the backend URL plus "update_registro.php" off the main
        // thread. onPostExecute only calls super, so the response is not used.
        class RegistrationPostTask extends AsyncTask<Void, Void, String> {

          @Override
          protected void onPreExecute() {
            super.onPreExecute();
          }

          @Override
          protected void onPostExecute(String s) {
            super.onPostExecute(s);
          }

          @Override
          protected String doInBackground(Void... voids) {

            HashMap<String, String> params = new HashMap<String, String>();

            params.put("pacote", packageName);
            params.put("registro", registrationCount);

            //returning the response
            return new HttpPoster().sendPostRequest(PreferenceStore.getInstance(requireActivity()).getBackendUrl() + "update_registro.php", params);
          }
        }
        //executing the async task
        new RegistrationPostTask().execute();
      }
    } else {
      startUrl = getString(R.string.link_not_01);
    }

    // This local view shadows the webView field. The field is only assigned in
    // shouldOverrideUrlLoading, so handlePendingAction loads pendingUrl into the view from the
    // last intercepted link.
    final AdBlockerWebView webView = view.findViewById(R.id.webView);
    shareFab = view.findViewById(R.id.fab);
    shareFab.setVisibility(View.INVISIBLE);
    shareFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // At two or more, the share runs from handlePendingAction, after the splash screen when an
        // ad is loaded. Below that it runs after 1000 ms.
        if(ValueUtils.toLong(PreferenceStore.getInstance(requireActivity()).getStoredValue())>=2) {
          pendingAction = "1";
          openSplashScreen();
        } else {
          // Clearing pendingAction stops an earlier "2" from loading a link on the next onResume.
          pendingAction = "";
          hideProgress();
          shareFlag = "*";
          showProgress();
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            public void run() {
              // A page left within the delay shares nothing.
              if (!isAdded()) {
                return;
              }
              hideProgress();
              Intent sendIntent = new Intent();
              sendIntent.setAction(Intent.ACTION_SEND);
              String txtmsg = getString(R.string.link_compartilhar) + " - " + pageTitle;
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
              sendIntent.putExtra(Intent.EXTRA_TEXT, txtmsg);
              startActivity(Intent.createChooser(sendIntent, "Compartilhar via"));
            }
          }, 1000);
          loadInterstitial();
        }
      }
    });

    try {
      webView.setAdBlockEnabled(true);
      webView.loadUrl(startUrl);
    } catch (Exception e){

    }
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, final int keyCode, final KeyEvent event) {
        // Only key-down is handled. With history, it goes back, hides the share button and
        // consumes the key. Otherwise it returns false so the activity handles back.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          WebView webView = (WebView) v;

          switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
              if (webView.canGoBack()) {
                shareFab.setVisibility(View.INVISIBLE);
                navigationCount = 0;
                webView.goBack();
                return true;
              }
              break;
          }
        }
        return false;
      }
    });

    // Shown at creation, shown again on every page start, and dismissed on every page finish and
    // in onDestroyView. Back can cancel it.
    progressDialog = ProgressDialog.show(requireActivity(), getString(R.string.news01), getString(R.string.news02), false);
    progressDialog.setCancelable(true);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // A finish that follows an interrupted load clears redirecting and leaves pageFinished
        // false.
        if(!redirecting){
          pageFinished = true;
        } else {
          redirecting = false;
        }

        // Both branches record the URL and title whenever skipRecord is false. pageTitle becomes
        // the share text. Only the home state hides the share button here.
        if(pageState == 0) {
          shareFab.setVisibility(View.INVISIBLE);
          if(skipRecord == false){
            recordUrl = true;
          }
          if ((recordUrl) && (skipRecord == false)) {
            pageUrl = view.getUrl();
            pageTitle = view.getTitle();
          } else {
            skipRecord = false;
          }
        } else {
          if(skipRecord == false){
            recordUrl = true;
          }
          if ((recordUrl) && (skipRecord == false)) {
            pageUrl = view.getUrl();
            pageTitle = view.getTitle();
          } else {
            skipRecord = false;
          }
        }
        progressDialog.dismiss();
      }
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        pageFinished = false;
        progressDialog.show();
      }
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      }
      @SuppressLint("RestrictedApi")
      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {

        if(!pageFinished){
          redirecting = true;
        }
        pageFinished = false;
        // Keeps the last path segment of the home link, for example "index.html" from
        // ".../news/index.html". With no slash, lastIndexOf returns -1 and substring(0) keeps the
        // whole string. A URL ending in "/" gives "".
        homeFileName = getString(R.string.link_not_01);

        int slashLoc = homeFileName.lastIndexOf('/');
        homeFileName = homeFileName.substring(slashLoc + 1);

        navigationCount += 1;
        // Saved so handlePendingAction can load this link once the splash screen returns.
        pendingUrl = request.getUrl().toString();
        lastUrl = request.getUrl().toString();
        WebPageFragment.this.webView = view;
        currentFileName = request.getUrl().toString();
        int slashLoc2 = currentFileName.lastIndexOf('/');
        currentFileName = currentFileName.substring(slashLoc2 + 1);

        if (homeFileName.equals(currentFileName)) {
          shareFab.setVisibility(View.INVISIBLE);
        } else {
          shareFab.setVisibility(View.VISIBLE);
          // The first link away from home sets this. Later links, even back to the home file,
          // still go through the gate below.
          pageState = 1;
        }

        // Once away from home, every link waits for the splash screen or a delay before loading.
        if(pageState == 1) {
          // ValueUtils.toLong turns the stored value into a number. At 2 or more, the link waits
          // for the splash screen when an ad is loaded. Below that, it loads after 1500 ms.
          if (ValueUtils.toLong(PreferenceStore.getInstance(requireActivity()).getStoredValue()) >= 2) {
            pendingAction = "2";
            openSplashScreen();
          } else {
            pendingAction = "";
            shareFlag = "*";
            showProgress();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              public void run() {
                hideProgress();
                if (request.getUrl().toString() != null) {
                  try {
                    view.loadUrl(request.getUrl().toString());
                  } catch (Exception e) {
                  }
                }
              }
            }, 1500);
            loadInterstitial();
          }
        }

        // Once away from home the WebView never loads a link itself; the delayed runnable or
        // handlePendingAction loads it. Before that, a link to the home file loads as usual.
        return pageState == 1;
      }
    });
  }


  /**
   * Runs the pending action at once when no interstitial is loaded. Otherwise touches stay blocked
   * until handlePendingAction clears the flag.
   */
  public void openSplashScreen() {
    if (interstitialAd != null) {
      // The activity starts without asking for a result. Returning from it triggers onResume,
      // which runs handlePendingAction.
      requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
              WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
      Intent intent = new Intent(requireActivity(), Splash_Pausa.class);
      startActivity(intent);
    } else {
      handlePendingAction();
    }
  }

  /**
   * Each call starts a fresh request. A failure sets the ad to null, so openSplashScreen then
   * runs the pending action without the splash screen.
   */
  public void loadInterstitial() {
    AdRequest adRequest = new AdRequest.Builder().build();
    // Loads asynchronously, so openSplashScreen sees whatever the last finished callback stored. A
    // later success replaces an earlier null.
    com.google.android.gms.ads.interstitial.InterstitialAd.load(requireActivity(),getString(R.string.id_splash), adRequest,
            new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {


              @Override
              public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                interstitialAd = null;
              }

              @Override
              public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                super.onAdLoaded(ad);
                interstitialAd = ad;
              }
            });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.not_fragment, container, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The dialog belongs to the activity window, so it is dismissed here or it would stay on
    // screen after this view is gone.
    progressDialog.dismiss();
  }

}
