/*
 * Shows a page in a WebView, taking the title and address from the webNAME and webURL extras. Each
 * page is hidden behind a progress bar until it finishes loading. Links open inside the same
 * WebView, and failed main-page loads show a retry toast. Back steps through the WebView's history
 * before leaving, while the up arrow closes the screen at once.
 */
package com.zalritec.android.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalritec.android.R;
import com.zalritec.android.util.Global;

public class WebviewActivity extends AppCompatActivity {
    WebView webBlog;
    ProgressBar pbar;
    Toolbar toolbar;
    String webNAME = "", webURL = "";
    Global global ;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Global.initializeInstance(this);
        global = Global.getInstance();
        Bundle extras = getIntent().getExtras();
        // With no extras, webNAME and webURL stay empty, and the empty address is still passed to
        // loadUrl.
        if(extras != null) {
            webNAME = extras.getString("webNAME");
            webURL = extras.getString("webURL");
            Log.e("wenncnn", webURL);
        }
        toolbar = findViewById(R.id.toolbar);
        webBlog = findViewById(R.id.webBlog);
        pbar = findViewById(R.id.webpbar);

        toolbar.setTitle(webNAME);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebSettings webSettings = webBlog.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        // Uses a cached copy whenever one exists, even a stale one, and goes to the network only
        // when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // The TEXT_AUTOSIZING layout needs API 19 or higher, so older devices keep the default
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        webBlog.loadUrl(webURL);

        webBlog.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        webBlog.setWebViewClient(new WebViewClient() {

            // Loads each tapped link itself and returns true, so links stay in this WebView
            // instead of opening another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Hides the page while it loads, so only the progress bar is seen. onPageFinished
                // shows the page again.
                webBlog.setVisibility(WebView.INVISIBLE);
                if (pbar.getVisibility() == ProgressBar.INVISIBLE) {
                    pbar.setVisibility(ProgressBar.VISIBLE);
                }
            }
            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload is only called on API 23 and up. Failures of images or other
                // sub-resources are ignored, and only a failed main page shows the toast.
                if (request.isForMainFrame())
                    global.showToast("Try after some time!");
            }

            public void onPageFinished(WebView view, String url) {
                // Runs after both successful and failed loads, so the bar never stays on screen.
                webBlog.setVisibility(WebView.VISIBLE);
                pbar.setVisibility(ProgressBar.INVISIBLE);

            }
        });
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
                // Finishes directly, skipping the WebView history that the back key walks through.
                finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void onBackPressed(){
        // Steps back one page while the WebView has history, and leaves the screen only from the
        // first page.
        if (webBlog.canGoBack()) {
            webBlog.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
