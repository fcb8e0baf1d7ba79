/*
 * Shows one offer fetched with the "offer_detail" action for the "id" extra: header image, title,
 * date, description and an optional embedded video, and lets the user share the image with the
 * server's share text. onCreate binds the views and either runs DetailCall or, without network, a
 * retry dialog that runs it once connectivity returns. DetailCall hides the content until a reply
 * arrives and stores the image URL, title, video link and share text in fields that the image tap
 * and SHARE read later. Sharing goes through a storage permission check whose result handler,
 * keyed by request code 452, calls SHARE when the permission is granted. Back navigation depends
 * on the "TYPE" extra.
 */
package com.zalritec.android.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.model.NotificationDetailModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationDetailsActivity extends AppCompatActivity
{

    TextView tvtitle, etaddedOn, etDescription;
    ImageView imgdetailoffer;
    Global global;
    ProgressBar pbdload;
    FrameLayout frame;
    CoordinatorLayout cordinator;
    NestedScrollView scroll;
    CollapsingToolbarLayout collapsingToolbarLayout;
    AppBarLayout app_bar_layout;
    WebView web;

    Call<NotificationDetailModel> call;
    Toolbar toolbar;

    /**
     * Filled from the detail reply; until then they are empty, so tapping the image opens nothing
     * and sharing sends empty text.
     */
    String shareMSG = "", imgURL = "", Title = "", video_link = "";

    String id = "", type = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificationsdetails);

        Global.initializeInstance(this);
        global = Global.getInstance();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);

        imgdetailoffer = findViewById(R.id.imgdetailoffer);
        tvtitle = findViewById(R.id.tvtitle);
        etaddedOn = findViewById(R.id.etaddedOn);
        etDescription = findViewById(R.id.etDescription);
        frame = findViewById(R.id.frame);
        app_bar_layout = findViewById(R.id.app_bar_layout);
        cordinator = findViewById(R.id.cordinator);
        pbdload = findViewById(R.id.pbdload);
        scroll = findViewById(R.id.scroll);
        web = findViewById(R.id.webview);

        // From Lollipop on, the status bar is made fully transparent so the header can draw
        // beneath it; on older versions the image and frame stop fitting system windows instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor("#00000000"));
        } else
        {
            imgdetailoffer.setFitsSystemWindows(false);
            frame.setFitsSystemWindows(false);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            id = bundle.getString("id");
            // TYPE defaults to an empty string, so a missing extra still compares cleanly in
            // onBackPressed.
            type = bundle.getString("TYPE", "");
        }

        imgdetailoffer.setOnClickListener(new View.OnClickListener()
        {


            @Override
            public void onClick(View v)
            {
                // The zoom screen opens only after a reply has supplied a non-empty image URL, and
                // it receives the title along with the URL.
                if (!imgURL.isEmpty())
                {
                    Intent i = new Intent(NotificationDetailsActivity.this, ZoomImageActivity.class);
                    i.putExtra("Image", imgURL);
                    i.putExtra("Title", Title);
                    startActivity(i);
                }
            }
        });


        if (global.isNetworkAvailable())
        {
            this.DetailCall();
        } else
        {
            this.retryInternet();
        }
    }

    private void DetailCall()
    {
        // Content and app bar are made invisible rather than gone while loading, so the layout
        // keeps its size; they reappear only on a code "0" reply.
        pbdload.setVisibility(View.VISIBLE);
        scroll.setVisibility(View.INVISIBLE);
        app_bar_layout.setVisibility(View.INVISIBLE);
        call = ApiClient.getClient().create(HEALTHApi.class).GetNotificationDetail("offer_detail", id);
        call.enqueue(new Callback<NotificationDetailModel>()
        {
            @Override
            public void onResponse(Call<NotificationDetailModel> call, Response<NotificationDetailModel> response)
            {
                pbdload.setVisibility(View.INVISIBLE);

                try
                {
                    // A missing body throws inside the try; the catch toasts and the content stays
                    // invisible, because only the success branch reveals it.
                    if (response.body().getMsgcode().equalsIgnoreCase("0"))
                    {
                        imgURL = response.body().getImage();
                        Title = response.body().getTitle();
                        video_link = response.body().getYoutube_link();

                        // An empty link hides the WebView; otherwise the link plays inside an
                        // iframe that is 100% wide and 250 high.
                        if (!video_link.equalsIgnoreCase(""))
                        {
                            web.setVisibility(View.VISIBLE);
                            // the link is escaped so it cannot break out of the src attribute
                            String video = "<html><body>" +
                                    "<iframe width=\"100%\" height=\"250\" " +
                                    "src=\"" + TextUtils.htmlEncode(video_link) + "\" " +
                                    "frameborder=\"0\" allowfullscreen=\"allowfullscreen\"></body></html>";
                            web.setWebViewClient(new WebViewClient()
                            {
                                // Returning false lets the WebView load navigated URLs itself
                                // instead of handing them to another app.
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url)
                                {
                                    return false;
                                }
                            });
                            // JavaScript is switched on for the embedded player page.
                            web.getSettings().setJavaScriptEnabled(true);
                            web.loadData(video, "text/html", "utf-8");
                        } else
                        {
                            web.setVisibility(View.GONE);
                        }

                        // With no image URL nothing is loaded and the view keeps its layout
                        // drawable; otherwise the placeholder shows until Picasso fills the view,
                        // and load errors are ignored.
                        if (!imgURL.equalsIgnoreCase(""))
                        {
                            Picasso.with(NotificationDetailsActivity.this)
                                    .load(imgURL)
                                    .placeholder(R.drawable.default_back)
                                    .into(imgdetailoffer, new com.squareup.picasso.Callback()
                                    {
                                        @Override
                                        public void onSuccess()
                                        {

                                        }

                                        @Override
                                        public void onError()
                                        {
                                        }
                                    });

                        }

                        collapsingToolbarLayout.setTitle(Title);

                        tvtitle.setText(Title);
                        etaddedOn.setText(response.body().getDate());
                        etDescription.setText(response.body().getDesc());

                        // The share text is kept for SHARE, which pairs it with the bitmap
                        // currently displayed.
                        shareMSG = response.body().getShare();
                        pbdload.setVisibility(View.INVISIBLE);
                        scroll.setVisibility(View.VISIBLE);
                        app_bar_layout.setVisibility(View.VISIBLE);


                    } else
                    {
                        // Any code other than "0" leaves through onBackPressed, so an announcement
                        // entry returns to the list, and then toasts the server message.
                        NotificationDetailsActivity.this.onBackPressed();
                        Toast.makeText(NotificationDetailsActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                }

            }

            @Override
            public void onFailure(Call<NotificationDetailModel> call, Throwable t)
            {
                // Cancelled calls are skipped; otherwise the progress bar goes away but the scroll
                // view and app bar stay hidden, leaving an empty screen with an error toast.
                if (!call.isCanceled())
                {
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    if (pbdload != null)
                        pbdload.setVisibility(View.GONE);
                }
            }
        });
    }

    public void retryInternet()
    {
        // This dialog is not kept in a field, so only a successful retry closes it; back and
        // outside touches are disabled.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button btnRetry = dialog.findViewById(R.id.btnRetryinternet);

        btnRetry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (global.isNetworkAvailable())
                {
                    dialog.dismiss();
                    DetailCall();
                } else
                {
                    Toast.makeText(NotificationDetailsActivity.this, "no internet", Toast.LENGTH_SHORT).show();
                }

            }
        });

        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.action_share)
        {

            // Without write-storage permission the request is made with code 452 and sharing waits
            // for onRequestPermissionsResult; otherwise SHARE runs at once. Either way the item
            // then goes on to the superclass.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 452);
            } else
            {
                SHARE();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void SHARE()
    {
        try
        {
            // The drawing cache captures what the ImageView shows right now, so before the image
            // loads it is the placeholder that gets shared.
            imgdetailoffer.setDrawingCacheEnabled(true);
            imgdetailoffer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            imgdetailoffer.buildDrawingCache();
            Bitmap bitmap = imgdetailoffer.getDrawingCache();
            // insertImage writes the bitmap into the device image store and returns a content URI
            // string, which the chooser intent carries as EXTRA_STREAM.
            String path = MediaStore.Images.Media.insertImage(
                    getContentResolver(),
                    bitmap,
                    "Image Description",
                    null
            );
            Uri imageUri = Uri.parse(path);

            Intent share = new Intent(Intent.ACTION_SEND);

            Log.d("imageUri", "imageUriIs" + imageUri);
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            share.putExtra(Intent.EXTRA_SUBJECT, "");
            share.putExtra(Intent.EXTRA_TEXT, shareMSG);
            share.putExtra(Intent.EXTRA_TITLE, "Advanced Health");
            // Read permission on that URI is granted to whichever app receives the share.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("image/*");
            startActivity(Intent.createChooser(share, "Advanced Health"));

            // The cache is switched off on both the success and the error path, so later shares
            // rebuild it from the current image.
            imgdetailoffer.setDrawingCacheEnabled(false);
        } catch (Exception e)
        {
            e.printStackTrace();
            imgdetailoffer.setDrawingCacheEnabled(false);
            global.showToast("Error Occured. try after some time.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == 452)
        {
            // Only one permission is requested, so SHARE runs at most once per result; an
            // interrupted request gives empty arrays and nothing happens.
            for (int i = 0; i < permissions.length; i++)
            {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {
                    SHARE();
                    Log.d("Permissions STORAGE", "Permission GRANT: " + permissions[i]);
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    Log.d("Permissions STORAGE", "Permission Denied: " + permissions[i]);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // From an announcement entry, back reopens the list with TYPE "announcement" and closes
        // this screen, so the list's own back press then goes to MainActivity.
        if (type.equalsIgnoreCase("announcement"))
        {
            Intent intent = new Intent(NotificationDetailsActivity.this, NotificationActivity.class);
            intent.putExtra("TYPE", "announcement");
            startActivity(intent);
            finish();

        } else
        {
            super.onBackPressed();
        }
    }


}
