/*
 * Shows a booking's details, lets the user pick a rating from one to five stars and type a
 * comment, then sends both with the booking id to the server. onCreate fills the header from the
 * intent extras and preselects five stars. It wires each star tile to set strRate and repaint all
 * five tiles, so one tile is filled. Submit reads the text and calls FeedbackCall, or when offline
 * opens a retry dialog that calls it once the network is back. FeedbackCall hides the form behind
 * a spinner until a callback restores it, and onDestroy cancels the pending call.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.model.FeedbackModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackActivity extends AppCompatActivity
{

    Toolbar toolbar;

    TextInputEditText etCcomplain;

    Button btnSubmitComplaint;

    /**
     * Comment text read on each submit tap; FeedbackCall sends whatever it holds, so the retry
     * dialog reuses the last value read.
     */
    String desc="";

    Global global;

    SharedPreferences mprefs;

    String strUserId = "";

    ProgressDialog pdCancel;

    ProgressBar pbdload;

    ScrollView mainScroll;

    String Profession = "";

    String Status = "";

    String Name = "";

    String Image = "";

    /**
     * Booking id from the intent extras, sent as the request's first value; it stays empty when
     * the screen opens without extras.
     */
    String BookID = "";

    TextView docName, docProfession, docStatus;

    ImageView historyDocIMG;

    LinearLayout ll1Star, ll2Star, ll3Star, ll4Star, ll5Star;

    TextView tv1Star, tv2Star, tv3Star, tv4Star, tv5Star;

    ImageView iv1Star, iv2Star, iv3Star, iv4Star, iv5Star;

    Context context;

    /**
     * Selected rating as text, "1" to "5"; onCreate sets "5" and each star tile overwrites it with
     * its own number.
     */
    String strRate = "";

    /**
     * Pending request, kept so that onDestroy can cancel it.
     */
    Call<FeedbackModel> call;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Global.initializeInstance(this);
        global = Global.getInstance();
        setContentView(R.layout.layout_feedback);
        mprefs = getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
        init();
        // This must be set before the bgChange calls below, which read context to load their
        // drawables.
        context = this;


        // The default rating is five: tiles one to four are drawn plain and only the fifth is
        // filled, matching strRate.
        strRate = "5";
        bgChange(ll1Star, tv1Star, iv1Star);
        bgChange(ll2Star, tv2Star, iv2Star);
        bgChange(ll3Star, tv3Star, iv3Star);
        bgChange(ll4Star, tv4Star, iv4Star);
        bgChangeFill(ll5Star, tv5Star, iv5Star);

        // With no extras every header value stays empty; a bundle that lacks a key sets that field
        // to null instead.
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null)
        {
            BookID = bundle.getString("BookID");
            Profession = bundle.getString("Profession");
            Status = bundle.getString("Status");
            Name = bundle.getString("Name");
            Image = bundle.getString("Image");
        }

        docName.setText(Name);
        docProfession.setText(Profession);
        docStatus.setText(Status);
        // Loads the image address into the header view and keeps the downloaded source on disk for
        // later loads.
        Glide.with(context)
                .load(Image)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(historyDocIMG);

        btnSubmitComplaint.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                global.hideKeyboard(FeedbackActivity.this);
                // Empty text is not rejected; the request goes out with an empty description and
                // the chosen rating.
                desc = etCcomplain.getText().toString().trim();
                if (global.isNetworkAvailable())
                {
                    FeedbackCall();
                }
                else
                {
                    retryInternet();
                }
            }
        });

        // Each of the five tile handlers follows the same pattern: store its own number, fill its
        // own tile and draw the other four plain, so the filled tile matches strRate. For example,
        // tapping tile three sets "3" and fills only ll3Star.
        ll1Star.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                strRate = "1";
                bgChangeFill(ll1Star, tv1Star, iv1Star);
                bgChange(ll2Star, tv2Star, iv2Star);
                bgChange(ll3Star, tv3Star, iv3Star);
                bgChange(ll4Star, tv4Star, iv4Star);
                bgChange(ll5Star, tv5Star, iv5Star);
            }
        });

        ll2Star.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                strRate = "2";
                bgChange(ll1Star, tv1Star, iv1Star);
                bgChangeFill(ll2Star, tv2Star, iv2Star);
                bgChange(ll3Star, tv3Star, iv3Star);
                bgChange(ll4Star, tv4Star, iv4Star);
                bgChange(ll5Star, tv5Star, iv5Star);
            }
        });

        ll3Star.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                strRate = "3";
                bgChange(ll1Star, tv1Star, iv1Star);
                bgChange(ll2Star, tv2Star, iv2Star);
                bgChangeFill(ll3Star, tv3Star, iv3Star);
                bgChange(ll4Star, tv4Star, iv4Star);
                bgChange(ll5Star, tv5Star, iv5Star);
            }
        });

        ll4Star.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                strRate = "4";
                bgChange(ll1Star, tv1Star, iv1Star);
                bgChange(ll2Star, tv2Star, iv2Star);
                bgChange(ll3Star, tv3Star, iv3Star);
                bgChangeFill(ll4Star, tv4Star, iv4Star);
                bgChange(ll5Star, tv5Star, iv5Star);
            }
        });

        ll5Star.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                strRate = "5";
                bgChange(ll1Star, tv1Star, iv1Star);
                bgChange(ll2Star, tv2Star, iv2Star);
                bgChange(ll3Star, tv3Star, iv3Star);
                bgChange(ll4Star, tv4Star, iv4Star);
                bgChangeFill(ll5Star, tv5Star, iv5Star);
            }
        });

    }

    /**
     * Draws one tile as selected: filled background, white text and the yellow star.
     */
    private void bgChangeFill(LinearLayout ll, TextView tv, ImageView iv)
    {
        ll.setBackground(context.getResources().getDrawable(R.drawable.bg_border_rate_fill));
        tv.setTextColor(Color.parseColor("#FFFFFF"));
        iv.setImageResource(R.drawable.ic_star_yellow);
    }

    /**
     * Draws one tile as unselected: bordered background, dark text and the plain star.
     */
    private void bgChange(LinearLayout ll, TextView tv, ImageView iv)
    {
        ll.setBackground(context.getResources().getDrawable(R.drawable.bg_border_rate));
        tv.setTextColor(Color.parseColor("#111111"));
        iv.setImageResource(R.drawable.ic_star);
    }

    /**
     * Binds every view field; onCreate runs it before any header, button or star view is touched.
     * It also installs the toolbar as the action bar with an up arrow.
     */
    private void init()
    {
        docName = findViewById(R.id.docName);
        docProfession = findViewById(R.id.docProfession);
        docStatus = findViewById(R.id.docStatus);
        historyDocIMG = findViewById(R.id.historyDocIMG);
        toolbar = findViewById(R.id.toolbar);
        btnSubmitComplaint = findViewById(R.id.btnSubmitComplaint);
        toolbar.setTitle("Help");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        etCcomplain = findViewById(R.id.etCcomplain);
        pbdload=findViewById(R.id.pbdload);
        mainScroll=findViewById(R.id.helpScroll);

        ll1Star = findViewById(R.id.ll1Star);
        ll2Star = findViewById(R.id.ll2Star);
        ll3Star = findViewById(R.id.ll3Star);
        ll4Star = findViewById(R.id.ll4Star);
        ll5Star = findViewById(R.id.ll5Star);

        tv1Star = findViewById(R.id.tv1Star);
        tv2Star = findViewById(R.id.tv2Star);
        tv3Star = findViewById(R.id.tv3Star);
        tv4Star = findViewById(R.id.tv4Star);
        tv5Star = findViewById(R.id.tv5Star);

        iv1Star = findViewById(R.id.iv1Star);
        iv2Star = findViewById(R.id.iv2Star);
        iv3Star = findViewById(R.id.iv3Star);
        iv4Star = findViewById(R.id.iv4Star);
        iv5Star = findViewById(R.id.iv5Star);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId()==android.R.id.home)
        {
            global.hideKeyboard(this);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Opens a dialog that neither back nor an outside tap can close. Its button retries only when
     * the network is back; otherwise it toasts and the dialog stays open.
     */
    public void retryInternet()
    {
        final Dialog dialog=new Dialog(FeedbackActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button btnRetryinternet=dialog.findViewById(R.id.btnRetryinternet);
        btnRetryinternet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (global.isNetworkAvailable())
                {
                    dialog.dismiss();
                    FeedbackCall();
                }
                else
                {
                    Toast.makeText(FeedbackActivity.this,"no internet",Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();

    }

    /**
     * Sends the action name, BookID, strRate and desc. The spinner replaces the form and the
     * submit button until a callback restores them, so no second submit can be tapped while
     * waiting.
     */
    private void FeedbackCall()
    {
        pbdload.setVisibility(View.VISIBLE);
        mainScroll.setVisibility(View.INVISIBLE);
        btnSubmitComplaint.setVisibility(View.INVISIBLE);

        call= ApiClient.getClient().create(HEALTHApi.class).FeedbackAPI("appointment_feedback",BookID,strRate,desc);

        call.enqueue(new Callback<FeedbackModel>()
        {
            @Override
            public void onResponse(Call<FeedbackModel> call, Response<FeedbackModel> response)
            {
                // Hidden first so that the spinner goes away on every reply path, including the
                // catch below.
                pbdload.setVisibility(View.GONE);
                // A null body or message code throws inside this block and lands in the catch,
                // which shows the failure toast and brings the form back, as onFailure does.
                try
                {
                    // Message code "0" means success: the history screen's static refresh flag is
                    // set to "Yes", the screen closes, and then the server message is shown.
                    if(response.body().getMsgcode().equalsIgnoreCase("0"))
                    {
                        PremiumAppointmentHistoryActivity.refresh = "Yes";
                        onBackPressed();
                        Toast.makeText(FeedbackActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // Any other code clears the refresh flag and keeps the user on the form
                        // with the server's message.
                        PremiumAppointmentHistoryActivity.refresh = "";
                        Toast.makeText(FeedbackActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    mainScroll.setVisibility(View.VISIBLE);
                    btnSubmitComplaint.setVisibility(View.VISIBLE);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    mainScroll.setVisibility(View.VISIBLE);
                    btnSubmitComplaint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<FeedbackModel> call, Throwable t)
            {
                // A call cancelled by onDestroy also arrives here; skipping it avoids a toast and
                // view changes after the screen is gone.
                if (!call.isCanceled())
                {
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    if (pbdload !=null)
                    {
                        pbdload.setVisibility(View.GONE);
                    }
                    if (mainScroll !=null)
                    {
                        mainScroll.setVisibility(View.VISIBLE);
                    }
                    if (btnSubmitComplaint !=null)
                    {
                        btnSubmitComplaint.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }


    @Override
    protected void onDestroy()
    {
        Log.e("oncalldestrot","true");
        // Cancelling sends the pending request to onFailure with isCanceled true, which that
        // callback ignores.
        if (call!=null)
        {
            call.cancel();
        }
        super.onDestroy();
    }

}
