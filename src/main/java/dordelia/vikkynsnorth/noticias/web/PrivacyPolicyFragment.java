/*
 * Shows a privacy policy screen with two tappable HTML links and an anchored adaptive banner ad.
 * onCreateView inflates the layout, puts a placeholder AdView in the ad container, and posts
 * loadBanner to that container so it runs after layout. loadBanner then swaps in a fresh AdView,
 * sizes it with buildAdSize from the container's width, and requests an ad.
 */
package dordelia.vikkynsnorth.noticias.web;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import dordelia.vikkynsnorth.noticias.R;

public class PrivacyPolicyFragment extends Fragment {

    private AdView adView;
    private FrameLayout adContainer;
    private View v;

    /**
     * Takes the container's width in pixels, or the screen width if the container has no width
     * yet. It converts that to dp by dividing by density. Widths over 250 dp become 220, and
     * smaller ones lose 30. Example: 1080 px at density 3 is 360 dp, so 220. 600 px at density 3
     * is 200 dp, so 170.
     */
    private AdSize buildAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);
        if(adWidth > 250){
            adWidth = 220;
        }else{
            adWidth = adWidth - 30;
        }

        // Ad size for the computed width, set on the ad view by the caller.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    private void loadBanner() {
        adView = new AdView(getActivity());
        adView.setAdUnitId(getString(R.string.id_bandeira02));
        // Drops the placeholder AdView added in onCreateView, so the container holds only the
        // banner that gets loaded.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = buildAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.not_14_fragment,container,false);

        //Adicionando o anúncio
        adContainer = v.findViewById(R.id.ad01);

        adView = new AdView(getActivity());
        adView.setAdUnitId(getString(R.string.id_bandeira02));
        adContainer.addView(adView);

        // Posting to the container runs loadBanner after the layout pass, when getWidth normally
        // returns the real width instead of 0.
        adContainer.post(
                new Runnable() {
                    @Override
                    public void run() {
                        loadBanner();
                    }
                });

        ((TextView)v.findViewById(R.id.tvclick01)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)v.findViewById(R.id.tvclick01)).setText( Html.fromHtml(getResources().getString(R.string.polpriv_link_01) ));

        ((TextView)v.findViewById(R.id.tvclick02)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)v.findViewById(R.id.tvclick02)).setText( Html.fromHtml(getResources().getString(R.string.polpriv_link_02) ));

        return v;
    }

}
