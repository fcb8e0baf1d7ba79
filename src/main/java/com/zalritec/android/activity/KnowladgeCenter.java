/*
 * Shows a knowledge-center web page in an embedded WebView above a four-field form that sends a
 * subscribe request. onCreate sets up the WebView with JavaScript, DOM storage and cache-first
 * loading. Its client hides the page and shows a spinner while each page loads. The submit button
 * checks the fields in a fixed order, then either calls NewsLetterCall or opens a retry dialog
 * when offline. The trimmed field values are kept in shared fields between the click handler and
 * NewsLetterCall. The pending request is kept in a field so onDestroy can cancel it, and back
 * steps through web history before leaving.
 */
package com.zalritec.android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.model.HelpModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;

import retrofit2.Call;
import retrofit2.Response;

public class KnowladgeCenter extends AppCompatActivity {
    Toolbar toolbar;
    /**
     * Form inputs bound in init(); read on submit and emptied after a success code from the
     * server.
     */
    TextInputEditText etCname,etCemail,etCphone,etCcity;
    WebView webBlog;
    Global global;
    /**
     * Trimmed form values, written only by the submit click handler and then read by
     * NewsLetterCall, so a send from the retry dialog uses the values captured at the last click.
     */
    String name = "", email = "", phone = "",city = "",strUserId = "";
    Button btnSubmitComplaint;
    /**
     * Most recent subscribe request, kept so onDestroy can cancel it if it is still running.
     */
    Call<HelpModel> call;
    ScrollView mainScroll;
    /**
     * pbar covers web page loading; pbdload covers the form submission.
     */
    ProgressBar pbar,pbdload;
    SharedPreferences mprefs;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowlagechenter);
        // Global is initialised with this activity before getInstance, and the hideKeyboard,
        // isNetworkAvailable and showToast calls below go through that instance.
        Global.initializeInstance(KnowladgeCenter.this);
        global = Global.getInstance();
        mprefs = getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE);
        //toolbar
        init();
		 // init() has already run at this point, so btnSubmitComplaint and the form fields are
		 // bound before the click listener below uses them.
		 webBlog = findViewById(R.id.webBlog);
        pbar = findViewById(R.id.webpbar);
        WebSettings webSettings = webBlog.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        // A cached copy is used whenever one exists, even a stale one; the network is used only
        // when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // Remote WebView debugging is turned on only on KitKat and later, and only when the app is
        // built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        webBlog.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webBlog.loadUrl("https://clinic-portal.example/knowledge-center/");
        webBlog.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }
        });
        webBlog.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
            // Runs for every page start, including followed links: the page is hidden and the
            // spinner shown, and the visibility checks make repeated calls harmless.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    if (webBlog.getVisibility() == View.VISIBLE) {
                        webBlog.setVisibility(View.INVISIBLE);
                    }
                    if (pbar.getVisibility() == View.INVISIBLE) {
                        pbar.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Log.e("web", "exeptionss"+e.getMessage());
                }
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a toast is shown here; the page and spinner visibility are left to
                // onPageFinished.
                Toast.makeText(KnowladgeCenter.this, "Please retry", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    if (webBlog.getVisibility() == View.INVISIBLE) {
                        webBlog.setVisibility(View.VISIBLE);
                    }
                    if (pbar.getVisibility() == View.VISIBLE) {
                        pbar.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Each check shows its own toast and stops at the first failure, e.g. name "Al" passes,
        // but a 9-digit phone stops with "Enter phone!" before email or city are looked at.
        btnSubmitComplaint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                global.hideKeyboard(KnowladgeCenter.this);
                name = etCname.getText().toString().trim();
                email = etCemail.getText().toString().trim();
                phone = etCphone.getText().toString().trim();
                city = etCcity.getText().toString().trim();
                if(name.length()<2) {
                    Toast.makeText(KnowladgeCenter.this, "Enter name!", Toast.LENGTH_SHORT).show();
                }else {
                    if(phone.length()<10) {
                        Toast.makeText(KnowladgeCenter.this, "Enter phone!", Toast.LENGTH_SHORT).show();
                    }else {
                        if(!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
                            Toast.makeText(KnowladgeCenter.this, "Enter valid email!", Toast.LENGTH_SHORT).show();
                        }else {
                            // City needs more than 2 characters: "Goa" passes, "NY" fails, while a
                            // 2-character name is accepted.
                            if(city.length()<=2) {
                                Toast.makeText(KnowladgeCenter.this, "Enter city!", Toast.LENGTH_SHORT).show();
                            }else {
                                // With no network the request is not sent; the retry dialog sends
                                // it later with the same stored values.
                                if(global.isNetworkAvailable()) {
                                    NewsLetterCall();
                                }else {
                                    retryInternet();
                                }
                            }
                        }
                    }
                }
            }
        });

    }
    /**
     * Binds the toolbar, button, form fields, spinner and scroll view; onCreate wires the submit
     * listener only after this runs.
     */
    private void init() {
        toolbar = findViewById(R.id.toolbar);
        btnSubmitComplaint = findViewById(R.id.btnSubmitComplaint);
        toolbar.setTitle("Knowledge Center");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        etCname = findViewById(R.id.etCname);
        etCemail = findViewById(R.id.etCemail);
        etCphone = findViewById(R.id.etCphone);
        etCcity = findViewById(R.id.etCcity);
        pbdload = findViewById(R.id.pbdload);
        mainScroll = findViewById(R.id.helpScroll);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow hides the keyboard and then goes through onBackPressed, so it also
        // walks back through web history first.
        if (item.getItemId() == android.R.id.home) {
            global.hideKeyboard(KnowladgeCenter.this);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * The dialog cannot be dismissed by touch or back; Retry closes it only when the network is
     * available, and then sends the request.
     */
    public void retryInternet() {
        final Dialog wifidialog = new Dialog(this);
        wifidialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wifidialog.setCanceledOnTouchOutside(false);
        wifidialog.setCancelable(false);
        wifidialog.setContentView(R.layout.layout_nointernet);
        final Button btnRetry = wifidialog.findViewById(R.id.btnRetryinternet);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (global.isNetworkAvailable()) {
                    wifidialog.dismiss();
                    NewsLetterCall();
                } else {
                    Toast.makeText(KnowladgeCenter.this, "no internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
        wifidialog.show();
    }
    private void  NewsLetterCall(){
        // Form and button are hidden while the request runs, so it cannot be submitted twice until
        // a callback restores them.
        pbdload.setVisibility(View.VISIBLE);
        mainScroll.setVisibility(View.INVISIBLE);
        btnSubmitComplaint.setVisibility(View.INVISIBLE);
        HEALTHApi healthapi = ApiClient.getClient().create(HEALTHApi.class);
        // Sends the "subscribe" action with the stored name, email, phone and city; the call is
        // kept in the field for cancellation.
        call= healthapi.NewsLetterAPI("subscribe",name,email,phone,city);
        call.enqueue(new retrofit2.Callback<HelpModel>() {
            @Override
            public void onResponse(Call<HelpModel> call, Response<HelpModel> response) {
                // The spinner is hidden before the body is read, so every onResponse path hides
                // it.
                pbdload.setVisibility(View.GONE);
                try
                {
                    // Message code "0" is the success case, and only that clears the fields; both
                    // branches toast the server's message. A null body or code throws and ends in
                    // the catch below.
                    if(response.body().getMsgcode().equalsIgnoreCase("0"))
                    {
                        TextKeyListener.clear(etCname.getText());
                        TextKeyListener.clear(etCemail.getText());
                        TextKeyListener.clear(etCphone.getText());
                        TextKeyListener.clear(etCcity.getText());
                        Toast.makeText(KnowladgeCenter.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(KnowladgeCenter.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    mainScroll.setVisibility(View.VISIBLE);
                    btnSubmitComplaint.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    mainScroll.setVisibility(View.VISIBLE);
                    btnSubmitComplaint.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailure(Call<HelpModel> call, Throwable t) {

                // Cancelled calls, such as the one onDestroy cancels, do no UI work at all.
                if (call.isCanceled()) {
                } else {
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    // Null checks keep this path from throwing if a view was never bound.
                    if (pbdload != null) {
                        pbdload.setVisibility(View.GONE);
                    }
                    if (mainScroll != null) {
                        mainScroll.setVisibility(View.VISIBLE);
                    }
                    if (btnSubmitComplaint != null) {
                        btnSubmitComplaint.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        Log.e("oncalldestrot", "true");
        // Cancelling here makes Retrofit report onFailure with isCanceled true, which the callback
        // ignores.
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's history; only with no page left does it free
        // memory, clear history, drop the WebView and finish.
        if (webBlog != null && webBlog.canGoBack()) {
            webBlog.goBack();
        } else {
            if (webBlog != null) {
                webBlog.freeMemory();
                webBlog.clearHistory();
                webBlog = null;
            }
            super.onBackPressed();
        }
    }
}
