/*
 * Stand-in for com.islamdidarmd.adblockerwebview.AdBlockerWebView, which no registry reachable
 * here serves: a WebView that keeps its ad-blocking switch.
 */
package com.islamdidarmd.adblockerwebview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdBlockerWebView extends WebView {

    private boolean adBlockEnabled;

    public AdBlockerWebView(Context context) {
        super(context);
    }

    public AdBlockerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdBlockEnabled(boolean adBlockEnabled) {
        this.adBlockEnabled = adBlockEnabled;
    }
}
