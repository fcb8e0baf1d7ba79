/*
 * Shows an About Us screen filled from one server request. onCreate binds the views, then either
 * posts the request at once or, with no network, opens a blocking retry dialog whose button posts
 * it later. The response callback fills the text, the banner image and the five social-icon click
 * handlers from the first entry of the returned list, and only then reveals the scrolling content.
 * The pending call and the retry dialog are kept in fields so onDestroy can cancel the one and
 * dismiss the other. The cancel also silences onFailure, which ignores canceled calls.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalritec.android.R;
import com.zalritec.android.model.AboutModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Response;

public class AboutActivity extends AppCompatActivity {

    ImageView imgAboutUsbanner,viewfb,viewgplus,viewin,viewinstagram,viewtwitter;
    TextView tvAboutusline;
    Toolbar toolbar;
    /**
     * Holds the most recent request; each AboutCall replaces it, so onDestroy cancels only the
     * latest one.
     */
    Call<AboutModel> call;
    ProgressBar pbdload;
    ScrollView scrolltext;
    Global global;
    /**
     * Set only by retryInternet, so it stays null when a network was available at start.
     */
    Dialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.initializeInstance(this);
        global = Global.getInstance();
        setContentView(R.layout.about_view);
        // init binds the views before either branch runs, since the response callback and the
        // retry dialog both use pbdload, scrolltext and the icons.
        init();
        if (global.isNetworkAvailable()) {
            AboutCall();
        } else {
            retryInternet();
        }
    }

    private void AboutCall() {
        // Builds the service from the shared client and asks for the "about" content. Retrofit
        // delivers onResponse or onFailure later on the main thread, so the views can be touched
        // directly in them.
        HEALTHApi service = ApiClient.getClient().create(HEALTHApi.class);
        call = service.AboutAPI("about");
        call.enqueue(new retrofit2.Callback<AboutModel>() {
            @Override
            public void onResponse(@NonNull Call<AboutModel> call, @NonNull final Response<AboutModel> response) {
                pbdload.setVisibility(View.GONE);
                // Any exception here, such as a null body on an HTTP error, a null field or a
                // missing entry, shows the same error toast as a network failure. The content
                // stays as the layout left it, because scrolltext is made visible only at the end
                // of the success path.
                try {
                    // Success needs msgcode "0" and a non-empty list; both other cases toast the
                    // server's message and leave the content hidden. Only entry 0 of the list is
                    // ever read.
                    if (response.body().getMsgcode().equalsIgnoreCase("0")) {
                        if ((response.body().getAbout().size()) > 0) {
                            // The text is trimmed and then rendered as HTML, so tags in the server
                            // text become formatting rather than literal characters.
                            tvAboutusline.setText(Html.fromHtml(response.body().getAbout().get(0).getText().trim()));
                            // An empty image path skips Picasso, so the banner keeps what the
                            // layout gives it; otherwise default_back shows while the image loads.
                            if (!(response.body().getAbout().get(0).getImage().trim().isEmpty())) {
                                Picasso.with(AboutActivity.this)
                                        .load(response.body().getAbout().get(0).getImage().trim())
                                        .placeholder(R.drawable.default_back)
                                        .into(imgAboutUsbanner);
                            }

                            // Each icon handler reads its link from the captured response at click
                            // time and opens it with ACTION_VIEW. A null link, or no app able to
                            // open the Uri, throws, and the catch only logs it, so the tap does
                            // nothing visible. Until this success path runs, the icons have no
                            // handler at all.
                            viewfb.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Uri uri = Uri.parse(response.body().getAbout().get(0).getFacebookLink().trim());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            });
                            viewgplus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Uri uri = Uri.parse(response.body().getAbout().get(0).getGoogleLink().trim());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            });
                            viewinstagram.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    try {
                                        Uri uri = Uri.parse(response.body().getAbout().get(0).getInstaLink().trim());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            });
                            viewtwitter.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Uri uri = Uri.parse(response.body().getAbout().get(0).getTwitterLink().trim());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            });
                            viewin.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Uri uri = Uri.parse(response.body().getAbout().get(0).getLinkdinLink().trim());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            });

                            // Content is revealed only here, after the text, the image and all
                            // five handlers are set.
                            scrolltext.setVisibility(View.VISIBLE);

                        } else {
                            global.showToast(response.body().getMessage());
                        }
                    } else {
                        global.showToast(response.body().getMessage());

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                }
            }

            @Override
            public void onFailure(@NonNull Call<AboutModel> call, @NonNull Throwable t) {
                // A call canceled in onDestroy also lands here; this check keeps a closing screen
                // from toasting or touching its views.
                if (!call.isCanceled()) {

                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time." );
                    if (pbdload != null) {
                        pbdload.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Binds every view the callbacks and the dialog use, and installs the toolbar as the action
     * bar with an up arrow that onOptionsItemSelected treats as Back.
     */
    private void init() {
        pbdload = findViewById(R.id.pbdload);
        scrolltext = findViewById(R.id.scrolltext);
        imgAboutUsbanner = findViewById(R.id.imgAboutUsbanner);
        tvAboutusline = findViewById(R.id.tvAboutusline);
        viewfb = findViewById(R.id.viewfb);
        viewgplus = findViewById(R.id.viewgplus);
        viewin = findViewById(R.id.viewin);
        viewinstagram = findViewById(R.id.viewinstagram);
        viewtwitter = findViewById(R.id.viewtwitter);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("About Us");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shows a dialog that neither Back nor an outside tap can close. Retry dismisses it and posts
     * the request only when a network is available; otherwise it stays up and shows a toast. It is
     * kept in the field so onDestroy can dismiss it.
     */
    public void retryInternet() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button retry = dialog.findViewById(R.id.btnRetryinternet);
        retry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (global.isNetworkAvailable()) {
                    dialog.dismiss();
                    AboutCall();
                } else {
                    global.showToast("No internet");
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    public void onDestroy() {
        Log.e("destroydone","yes");
        // Canceling the pending request routes it to onFailure, where isCanceled suppresses the
        // toast. Dismissing a dialog that is still showing keeps it from outliving the activity
        // window.
        if(call != null)
        {
            call.cancel();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow takes the same path as the Back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
