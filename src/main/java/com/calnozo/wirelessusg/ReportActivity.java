package com.calnozo.wirelessusg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Hosts the report page (assets/report.html) in a WebView with ReportBridge registered as the
 * page's "ReportBridge" object. The page asks the bridge for the current image when it has loaded
 * (loadImageIntoWebView); its save button hands the finished report image to saveReport, which
 * writes it and closes this activity.
 */
public class ReportActivity extends Activity {

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        ReportBridge.setContext(this);
        ReportBridge.setWebView(webView);
        webView.addJavascriptInterface(ReportBridge.getInstance(), "ReportBridge");
        webView.loadUrl("file:///android_asset/report.html");
    }
}
