/*
 * Shows a newsletter web page in a WebView above a subscription form and posts the form's name,
 * email, phone and city to the server. onCreate configures the WebView and wires the submit
 * button. Its handler validates the fields, then either calls NewsLetterCall or, offline, opens
 * retryInternet's dialog, which calls it once the network returns. While a request is pending, the
 * form is hidden behind a spinner, and the callback restores it, clearing the fields on success.
 * The pending call and dialog live in fields for onDestroy to cancel and dismiss, and back first
 * walks the WebView's history.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.content.Context;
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
import retrofit2.Callback;
import retrofit2.Response;

public class NewsLetterActivity extends AppCompatActivity {

    WebView webBlog;
    ProgressBar pbar;
    /**
     * Copied from the inputs on each submit click. NewsLetterCall reads these fields, not the
     * views, so a retry from the dialog sends the last validated values.
     */
    String name="",email="",phone="",city="",strUserId="";
    SharedPreferences mprefs;
    android.support.v7.widget.Toolbar toolbar;
    Button btnSubmitComplaint;
    Call<HelpModel> call;
    com.zalritec.android.util.Global global;
    TextInputEditText etCname,etCemail,etCphone,etCcity;
    ProgressBar pbdload;
    ScrollView mainScroll;
    Dialog dialog;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsletter);
        Global.initializeInstance(this);
        global = Global.getInstance();
        mprefs = getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
        init();
        webBlog=findViewById(R.id.webBlog);
        pbar = findViewById(R.id.webpbar);
        WebSettings webSettings = webBlog.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        // Serves a cached copy whenever one exists, even if stale, and goes to the network only
        // when the cache has none.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK );
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);

        // Remote debugging of page contents is switched on only for debuggable builds, and only
        // from KitKat, where the static method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // TEXT_AUTOSIZING is guarded to KitKat and later.
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        webBlog.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webBlog.loadUrl("http://www.clinic-portal.example/index.php?view=newsletter");
        webBlog.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }
        });
        webBlog.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every clicked link in this same WebView rather than handing it to another
                // app.
                view.loadUrl(url);
                return false;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Hides the page and shows the bar while loading, and onPageFinished reverses
                // this. Each toggles only from the expected state, so a bar set to GONE is never
                // shown. The try blocks also absorb a NullPointerException if an event arrives
                // after onBackPressed has set webBlog to null.
                try {
                    if (webBlog.getVisibility() == View.VISIBLE) {
                        webBlog.setVisibility(View.INVISIBLE);
                    }
                    if(pbar.getVisibility() == View.INVISIBLE){
                        pbar.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                // WebView calls this overload only from API 23, and it fires for failed
                // subresources too, so one page can raise several toasts.
                Toast.makeText(NewsLetterActivity.this, "Please retry", Toast.LENGTH_SHORT).show();
            }
            public void onPageFinished(WebView view, String url) {
                try {
                    if (webBlog.getVisibility() == View.INVISIBLE) {
                        webBlog.setVisibility(View.VISIBLE);
                    }
                    if(pbar.getVisibility() == View.VISIBLE){
                        pbar.setVisibility(View.INVISIBLE);
                    }
                }catch (Exception e){}
            }

        });

        btnSubmitComplaint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                global.hideKeyboard(NewsLetterActivity.this);
                name=etCname.getText().toString().trim();
                email=etCemail.getText().toString().trim();
                phone=etCphone.getText().toString().trim();
                city=etCcity.getText().toString().trim();
                    // Checks run in order and the first failure wins. A name needs at least 2
                    // characters, so "A" fails and "Al" passes. A phone needs 10 characters, but
                    // digits are not checked. The email must match Patterns.EMAIL_ADDRESS. A city
                    // needs at least 3 characters, so "NY" fails and "Goa" passes.
                    if (name.length()<2)
                    {
                        Toast.makeText(NewsLetterActivity.this, "Enter name!", Toast.LENGTH_SHORT).show();
                    }
                else if (phone.length() < 10) {
                    Toast.makeText(NewsLetterActivity.this, "Enter phone!", Toast.LENGTH_SHORT).show();
                }  else if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
                    Toast.makeText(NewsLetterActivity.this, "Enter valid email!", Toast.LENGTH_SHORT).show();
                }
                    else if (city.length()<=2) {
                        Toast.makeText(NewsLetterActivity.this, "Enter city!", Toast.LENGTH_SHORT).show();
                    }

                else {

                    if (global.isNetworkAvailable()) {
                        NewsLetterCall();
                    } else {
                        retryInternet();
                    }
                }
            }
        });
    }


    /**
     * Binds the toolbar, the form inputs, the spinner and the scroll view that NewsLetterCall
     * hides and restores. setSupportActionBar must precede getSupportActionBar, which otherwise
     * returns null.
     */
    private void init() {
        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        btnSubmitComplaint = findViewById(R.id.btnSubmitComplaint);
        toolbar.setTitle("Newsletter");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        etCname=findViewById(R.id.etCname);
        etCemail=findViewById(R.id.etCemail);
        etCphone=findViewById(R.id.etCphone);
        etCcity=findViewById(R.id.etCcity);
        pbdload=findViewById(R.id.pbdload);
        mainScroll=findViewById(R.id.helpScroll);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow hides the keyboard and goes through onBackPressed, so WebView
                // history is walked before leaving.
                global.hideKeyboard(this);
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Each call creates a new dialog and overwrites the field, which onDestroy dismisses. The
     * dialog cannot be cancelled, and Retry closes it only once the network is available, then
     * submits the already validated field values.
     */
    public void retryInternet() {
        // custom dialog
        dialog = new Dialog(NewsLetterActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button btnRetry = dialog.findViewById(R.id.btnRetryinternet);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (global.isNetworkAvailable()) {
                    dialog.dismiss();
                    NewsLetterCall();
                } else {
                    Toast.makeText(NewsLetterActivity.this, "no internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }


    /**
     * The form and submit button are hidden while the request is pending, so the form cannot be
     * submitted again until a callback makes them visible.
     */
    private void NewsLetterCall() {

        HEALTHApi service = ApiClient.getClient().create(HEALTHApi.class);
        pbdload.setVisibility(View.VISIBLE);
        mainScroll.setVisibility(View.INVISIBLE);
        btnSubmitComplaint.setVisibility(View.INVISIBLE);
        call = service.NewsLetterAPI("subscribe",name,email,phone,city);
        call.enqueue(new Callback<HelpModel>() {
            @Override
            public void onResponse(Call<HelpModel> call, Response<HelpModel> response) {
                pbdload.setVisibility(View.GONE);
                try {
                    // On msgcode "0" the four inputs are cleared. Either way the server message is
                    // toasted, and the form is shown again on every path, including the catch for
                    // a null body.
                    if (response.body().getMsgcode().equalsIgnoreCase("0")) {
                        TextKeyListener.clear(etCname.getText());
                        TextKeyListener.clear(etCemail.getText());
                        TextKeyListener.clear(etCphone.getText());
                        TextKeyListener.clear(etCcity.getText());
                        Toast.makeText(NewsLetterActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewsLetterActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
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
            public void onFailure(Call<HelpModel> call, Throwable error) {
                // Cancellation comes from onDestroy and is ignored. Other failures toast and
                // restore the spinner, scroll view and button, each after a null check.
                if(call.isCanceled())
                {

                }else {
                    error.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    if(pbdload!=null)
                    {
                        pbdload.setVisibility(View.GONE);
                    }
                    if(mainScroll!=null)
                    {
                        mainScroll.setVisibility(View.VISIBLE);
                    }
                    if(btnSubmitComplaint!=null)
                    {
                        btnSubmitComplaint.setVisibility(View.VISIBLE);
                    }

                }
            }
        });

    }


    @Override
    protected void onDestroy() {
        Log.e("oncalldestrot","true");
        if(call!=null)
        {
            // Cancelling makes Retrofit report onFailure with isCanceled true, which the callback
            // skips.
            call.cancel();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView history while there is any. Otherwise it frees the
        // WebView's memory, clears its history and drops the reference before the default back
        // handling closes the screen.
        if (webBlog != null && webBlog.canGoBack())
            webBlog.goBack();
        else {
            if (webBlog != null) {
                webBlog.freeMemory();
                webBlog.clearHistory();
                webBlog = null;
            }
            super.onBackPressed();
        }
    }



}
