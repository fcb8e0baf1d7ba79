/*
 * Shows one doctor's details screen. It reads a doctor id and a type from the launching intent,
 * fetches the doctor's record and time slots with an asynchronous Retrofit call, and fills the
 * header, fee, specialty and today's availability from the first doctor entry. While the request
 * runs only the progress bar shows; a success reveals the scroll view, app bar and both action
 * buttons, while an error answer or a failed call shows the not-found layout. The two buttons and
 * the share menu all read mDrDetails, so they depend on the call having filled it. The call is
 * kept in a field so onDestroy can cancel it, and onFailure ignores canceled calls.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.model.DoctorDetailsModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DoctorDetailsActivity extends AppCompatActivity {

    Toolbar toolbar;
    TextView docName, tvOnlineConsult, docQualification, docExperiance, tvFeeText1, tvFeeText2, docFee, docTiming, docSpeciality, docBookAppointment, docIsAvailable;
    ImageView imgDocimage;
    ProgressBar pbdload;
    LinearLayout lyt_not_found;
    Global global;
    CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Filled only on the success path of the response; index 0 is the doctor shown, and both click
     * listeners and the share menu read that entry.
     */
    ArrayList<DoctorDetailsModel.DrDetail> mDrDetails = new ArrayList<>();
    /**
     * Time slots from the same response; only index 0 drives the availability text, but the whole
     * list is handed to the booking screen.
     */
    ArrayList<DoctorDetailsModel.TimeSlotList> mTimeSlotLists = new ArrayList<>();
    /**
     * These defaults remain only when the launching intent carries no extras at all; TYPE decides
     * where back navigation goes.
     */
    String DOCID = "", TYPE = "";
    /**
     * Kept so onDestroy can cancel the request in flight; a canceled call still reaches onFailure,
     * which then does nothing.
     */
    Call<DoctorDetailsModel> call;
    NestedScrollView scroll;
    AppBarLayout app_bar_layout;
    /**
     * Today's weekday name, read only by the log line and the emptiness check in onCreate.
     */
    String weekDay = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_details);

        toolbar = findViewById(R.id.toolbar);

        // The shared helper is initialised with this activity before getInstance is called; the
        // network checks and toasts below go through it.
        Global.initializeInstance(this);
        global = Global.getInstance();

        setSupportActionBar(toolbar);
        // The up arrow this enables arrives in onOptionsItemSelected as android.R.id.home and is
        // routed to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            DOCID = extras.getString("DOCID");
            TYPE = extras.getString("TYPE");
        }

        docName = findViewById(R.id.docName);
        tvOnlineConsult = findViewById(R.id.tvOnlineConsult);
        docQualification = findViewById(R.id.docQualification);
        docExperiance = findViewById(R.id.docExperiance);
        tvFeeText1 = findViewById(R.id.tvFeeText1);
        tvFeeText2 = findViewById(R.id.tvFeeText2);
        docFee = findViewById(R.id.docFee);
        docTiming = findViewById(R.id.docTiming);
        docSpeciality = findViewById(R.id.docSpeciality);
        docBookAppointment = findViewById(R.id.docBookAppointment);
        docIsAvailable = findViewById(R.id.docIsAvailable);
        imgDocimage = findViewById(R.id.imgDocimage);
        scroll = findViewById(R.id.scroll);
        app_bar_layout = findViewById(R.id.app_bar_layout);
        pbdload = findViewById(R.id.pbdload);
        lyt_not_found = findViewById(R.id.lyt_not_found);

        // Without a network no request is made here; the retry dialog then becomes the only way to
        // start the fetch.
        if (global.isNetworkAvailable()) {

            Calendar calendar = Calendar.getInstance();
            // The "EEEE" pattern gives the full weekday name, for example "Tuesday", and Locale.US
            // keeps it in English whatever the device language.
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.US);
            weekDay = simpleDateformat.format(calendar.getTime());
            Log.e("todatetday", weekDay + "\n" + DOCID);
            // A full weekday name is never empty, so this check passes and the fetch starts.
            if (!weekDay.equalsIgnoreCase("")) {
                DocDetailsCall();
            }
        } else {
            retry();
        }

        // Reads mDrDetails.get(0); DocDetailsCall hides this button and only the success path
        // shows it again, which is what keeps that index valid.
        docBookAppointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DoctorDetailsActivity.this, BookAppointmentActivity.class);
                intent.putExtra("DocID", mDrDetails.get(0).getDoctorID().trim());
                intent.putExtra("DocNAME", mDrDetails.get(0).getName().trim());
                intent.putExtra("DocSPECIAL", mDrDetails.get(0).getSpecialist().trim());
                intent.putExtra("DocIMG", mDrDetails.get(0).getImage().trim());
                // The slot list travels as parcelables, so the booking screen receives the same
                // slots this screen summarised.
                intent.putParcelableArrayListExtra("TIME_SLOTS_LIST", mTimeSlotLists);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });


        // Same doctor extras as the booking button, but without the time slots.
        tvOnlineConsult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DoctorDetailsActivity.this, OnlineConsultActivity.class);
                intent.putExtra("DocID", mDrDetails.get(0).getDoctorID().trim());
                intent.putExtra("DocNAME", mDrDetails.get(0).getName().trim());
                intent.putExtra("DocSPECIAL", mDrDetails.get(0).getSpecialist().trim());
                intent.putExtra("DocIMG", mDrDetails.get(0).getImage().trim());
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });



    }

    /**
     * Opens a modal no-internet dialog that neither back nor an outside touch can close; the retry
     * button is the only way out.
     */
    public void retry() {

        final Dialog dialog = new Dialog(DoctorDetailsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button btnRetryinternet = dialog.findViewById(R.id.btnRetryinternet);
        btnRetryinternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network is checked again on each press: with a connection the dialog closes
                // and the fetch starts, otherwise a toast shows and the dialog stays.
                if (global.isNetworkAvailable()) {
                    dialog.dismiss();
                    DocDetailsCall();
                } else {
                    global.showToast("no internet");
                }
            }
        });
        dialog.show();
    }

    /**
     * Hides the content, the app bar and both buttons and shows the progress bar before enqueuing,
     * so nothing is clickable until a result arrives; the callbacks below run on the main thread,
     * which lets them touch the views directly.
     */
    private void DocDetailsCall() {
        pbdload.setVisibility(View.VISIBLE);
        scroll.setVisibility(View.GONE);
        app_bar_layout.setVisibility(View.GONE);
        docBookAppointment.setVisibility(View.GONE);
        tvOnlineConsult.setVisibility(View.GONE);
        HEALTHApi api = ApiClient.getClient().create(HEALTHApi.class);
        call = api.GetDocDetailsAPI("time_slot_latest", DOCID);
        call.enqueue(new Callback<DoctorDetailsModel>() {
            @Override
            public void onResponse(Call<DoctorDetailsModel> call, Response<DoctorDetailsModel> response) {
                // An HTTP error has no body: handled as a failed call, which shows the not-found
                // layout.
                if (response.body() == null) {
                    onFailure(call, new Exception("HTTP " + response.code()));
                    return;
                }
                Log.e("jjd", response.body().toString());
                // A msgcode of "0" with a doctor is the only success path. Any other answer shows
                // the not-found layout and the server's message instead of the details.
                if (response.body().getMsgcode().equalsIgnoreCase("0") && response.body().getDrDetail().size() > 0) {
                    if (response.body().getDrDetail().size() > 0) {
                        mDrDetails.addAll(response.body().getDrDetail());
                        docName.setText(mDrDetails.get(0).getName().trim());
                        docQualification.setText(mDrDetails.get(0).getQualification().trim());
                        docExperiance.setText(mDrDetails.get(0).getExperience().trim());

                        // The fee string must hold at least three underscore-separated parts: the
                        // amount and two labels. For example "500_per visit_incl. tax" gives
                        // docFee "500", tvFeeText1 "per visit" and tvFeeText2 "incl. tax".
                        String FeetotalString=mDrDetails.get(0).getConsultingFees().trim();
                        String[] Fee =FeetotalString.split("_");
                        docFee.setText( Fee[0]);
                        tvFeeText1.setText(Fee[1]);
                        tvFeeText2.setText(Fee[2]);


                        docSpeciality.setText(mDrDetails.get(0).getSpecialist().trim());
                        tvOnlineConsult.setText(mDrDetails.get(0).getBtn1().trim());
                        docBookAppointment.setText(mDrDetails.get(0).getBtn2().trim());
                        collapsingToolbarLayout.setTitle(mDrDetails.get(0).getName().trim());
                        // An image load error is caught so the rest of the screen still fills; the
                        // user icon shows until the image arrives.
                        try {
                            Picasso.with(DoctorDetailsActivity.this).load(mDrDetails.get(0).getImage().trim()).placeholder(R.drawable.user_icon).into(imgDocimage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Availability comes from the first time-slot entry only; any exception in
                    // this block falls back to the "not available" text with the timing hidden.
                    try {
                        if (response.body().getTimeSlotList().size() > 0) {
                            mTimeSlotLists.addAll(response.body().getTimeSlotList());
                            if (mTimeSlotLists.get(0).getTimeList().size() > 0) {
                                int listsize = mTimeSlotLists.get(0).getTimeList().size();
                                // With a single slot, that slot's own available flag alone decides
                                // the text.
                                if (listsize == 1) {
                                    if (mTimeSlotLists.get(0).getTimeList().get(0).getAvailable().equalsIgnoreCase("yes")) {
                                        docTiming.setText(mTimeSlotLists.get(0).getTimeList().get(0).getTime().trim());
                                        docTiming.setVisibility(View.VISIBLE);
                                        docIsAvailable.setText("AVAILABLE today");
                                    } else {
                                        docIsAvailable.setText("not AVAILABLE today");
                                        docTiming.setVisibility(View.GONE);
                                    }

                                } else {
                                    // With several slots, the times marked "yes" in any letter
                                    // case are collected in list order.
                                    ArrayList<String> availableTimes = new ArrayList<String>();

                                    availableTimes.clear();

                                    for (int i = 0; i < listsize; i++) {
                                        if (mTimeSlotLists.get(0).getTimeList().get(i).getAvailable().equalsIgnoreCase("Yes")) {
                                            String time = mTimeSlotLists.get(0).getTimeList().get(i).getTime();
                                            availableTimes.add(time);
                                        }
                                    }
                                    if (availableTimes.size() > 0) {
                                        if (availableTimes.size() == 1) {
                                            docTiming.setText(availableTimes.get(0).trim());
                                            docTiming.setVisibility(View.VISIBLE);
                                            docIsAvailable.setText("AVAILABLe today");
                                        } else {
                                            int size = availableTimes.size();
                                            // Shows the first and last available times as a range,
                                            // so slots 10:00 yes, 11:00 no, 12:00 yes give "10:00
                                            // - 12:00" even though 11:00 is taken.
                                            docTiming.setText(availableTimes.get(0).trim() + " - " + availableTimes.get(size - 1).trim());
                                            docTiming.setVisibility(View.VISIBLE);
                                            docIsAvailable.setText("AVAILABLe today");
                                        }
                                    } else {
                                        docIsAvailable.setText("not AVAILABLe today");
                                        docTiming.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                docIsAvailable.setText("not AVAILABLe today");
                                docTiming.setVisibility(View.GONE);
                            }

                        } else {
                            docIsAvailable.setText("not AVAILABLe today");
                            docTiming.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.e("notnoto", "why");
                        docIsAvailable.setText("not AVAILABLe today");
                        docTiming.setVisibility(View.GONE);
                        e.printStackTrace();
                    }

                    // The views are revealed only after every field and the availability text are
                    // set, so the user never sees a half-filled screen.
                    lyt_not_found.setVisibility(View.GONE);
                    pbdload.setVisibility(View.GONE);
                    scroll.setVisibility(View.VISIBLE);
                    app_bar_layout.setVisibility(View.VISIBLE);
                    docBookAppointment.setVisibility(View.VISIBLE);
                    tvOnlineConsult.setVisibility(View.VISIBLE);


                } else {
                    // Taken when msgcode is not "0" or the doctor list is empty; the buttons stay
                    // hidden, so their get(0) reads cannot run.
                    lyt_not_found.setVisibility(View.VISIBLE);
                    app_bar_layout.setVisibility(View.GONE);
                    docBookAppointment.setVisibility(View.GONE);
                    tvOnlineConsult.setVisibility(View.GONE);
                    pbdload.setVisibility(View.GONE);
                    scroll.setVisibility(View.GONE);
                    global.showToast(response.body().getMessage().trim());
                }
            }

            @Override
            public void onFailure(Call<DoctorDetailsModel> call, Throwable t) {
                // A canceled call means onDestroy ran, so no toast or view changes are made for a
                // screen that is closing.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    // Unlike the success path, only the progress bar and the not-found layout
                    // change here; the content stays hidden as DocDetailsCall left it.
                    if (pbdload != null) {
                        pbdload.setVisibility(View.GONE);
                    }
                    if (lyt_not_found != null) {
                        lyt_not_found.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


    }

    @Override
    public void onBackPressed() {
        // Opened from the history list, back goes to a fresh MainActivity and this screen
        // finishes; in every other case normal back navigation applies.
        if (TYPE.equalsIgnoreCase("history")) {
            Intent i = new Intent(DoctorDetailsActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // The call is null when no fetch was ever started, for example with no network and the
        // retry button never pressed.
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated share menu visible.
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                // Share uses the first doctor entry's share message; before the details load there
                // is none, and the "Unable to Share" toast shows.
                String body = mDrDetails.size() > 0 ? mDrDetails.get(0).getShare_msg().trim() : "";
                try {
                    if (!body.equalsIgnoreCase("")) {
                        // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the app
                        // that shares the doctor's message.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);

                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Advanced Health");

                        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                        sendIntent.setType("text/plain");

                        // Verify that the intent will resolve to an activity
                        if (sendIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(Intent.createChooser(sendIntent, "Advanced Health"));
                        } else {
                            Log.d("SHARE", "No Intent available to handle action");
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Unable to Share Try Again...", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Unable to Share Try Again...", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                break;


        }
        // The share case breaks out of the first switch and lands here; it matches nothing, so it
        // ends in the superclass call, while the up arrow returns true after the back handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
