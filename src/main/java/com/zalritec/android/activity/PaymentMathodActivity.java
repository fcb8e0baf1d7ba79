/*
 * Shows the chosen doctor and time slot, loads the booking options from the server and submits the
 * appointment. onCreate reads the booking details from the Intent extras and the signed-in user
 * from SharedPreferences, then starts GetData. GetData fetches the options on a background thread
 * and, on the UI thread, fills tabs and labels the two radio buttons. A radio tap copies one
 * option's value into selectedBookingType2, which AppointmentCall sends with the booking. The
 * server's msgcode then picks the confirmation screen, a toast, or a hand-off to
 * PaymentSDKActivity with the amount and appointment ID.
 */
package com.zalritec.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.model.AppointmentConfirmModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.HEALTHApi;
import com.zalritec.android.util.RequestMethod;
import com.zalritec.android.util.RestClient;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PaymentMathodActivity extends AppCompatActivity {

    TextView tvMakePayment, doctorName, doctorDesc, doctorTiming, tv1, tv2;
    CircleImageView doctorIMG;
    ProgressBar pbdload;
    Toolbar toolbar;
    /**
     * The user fields come from SharedPreferences with "" as the default. resMessage and resCode
     * are written by GetData on the background thread and read later in onPostExecute.
     */
    String userID = "", UserNAME = "", userMOBILE = "", userGENDER = "", resMessage = "", resCode = "";
    Activity context;
    ProgressDialog progressDialog;
    /**
     * Filled only in onPostExecute; index 0 backs the online radio button and index 1 the offline
     * one.
     */
    List<tab> tabs = new ArrayList<>();
    /**
     * Sent as the booking type; stays empty until the options load successfully or a radio button
     * with a loaded option is tapped.
     */
    String selectedBookingType2 = "";

    String Name, Phone, Age, Note, StrAPdocID, StrdoctorName = "", StrdoctorDesc = "", StrIMG = "";
    String StrAPdocDay = "", StrAPdocDate = "", StrAPdocTime = "", Address = "", Gender = "", refer = "";
    SharedPreferences mprefs;
    RadioButton rbOnlinePayment, rbOfflinePayment;
    Call<AppointmentConfirmModel> call;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_mathod);
        mprefs = getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE);
        // init must run before the extras block, because that block sets text on the views init
        // looks up.
        init();
        // context must be set before GetData runs, since onPreExecute builds its dialog from it.
        context = PaymentMathodActivity.this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Name = extras.getString("Name");
            Phone = extras.getString("Phone");
            Age = extras.getString("Age");
            Note = extras.getString("Note");
            StrAPdocID = extras.getString("StrAPdocID");
            StrdoctorName = extras.getString("StrdoctorName");
            StrdoctorDesc = extras.getString("StrdoctorDesc");
            StrIMG = extras.getString("StrIMG");
            StrAPdocDay = extras.getString("APdocDay");
            StrAPdocDate = extras.getString("APdocDate");
            StrAPdocTime = extras.getString("APdocTime");
            // Only Address, Gender and refer fall back to "" when absent; the other extras stay
            // null if missing.
            Address = extras.getString("Address", "");
            Gender = extras.getString("Gender", "");
            refer = extras.getString("refer", "");

            doctorName.setText(StrdoctorName);
            doctorDesc.setText(StrdoctorDesc);
            doctorTiming.setText(StrAPdocDay + ", " + StrAPdocDate + " - " + StrAPdocTime);
            // The image is loaded only for a non-empty URL, trimmed first, with the user icon
            // shown until it arrives.
            if (!StrIMG.isEmpty()) {
                Picasso.with(this)
                        .load(StrIMG.trim())
                        .noFade()
                        .placeholder(R.drawable.user_icon)
                        .into(doctorIMG);
            }
        }
        tvMakePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The booking goes out with whatever selectedBookingType2 holds at the moment of
                // the tap.
                AppointmentCall();

            }
        });

        // These are read before GetData starts because its request URL embeds userID.
        userID = mprefs.getString(Constant.USER_ID, "");
        UserNAME = mprefs.getString(Constant.USER_NAME, "");
        userMOBILE = mprefs.getString(Constant.USER_MOBILE, "");
        userGENDER = mprefs.getString(Constant.USER_GENDER, "");
        new GetData().execute();

        rbOnlinePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The size guard means a tap before the options load only moves the check marks
                // and leaves the booking type unchanged.
                if (tabs.size() > 0)
                    selectedBookingType2 =  tabs.get(0).getValue() ;
                rbOnlinePayment.setChecked(true);
                rbOfflinePayment.setChecked(false);
            }
        });

        rbOfflinePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tabs.size() > 1)
                    selectedBookingType2 =  tabs.get(1).getValue() ;
                rbOnlinePayment.setChecked(false);
                rbOfflinePayment.setChecked(true);
            }
        });
    }


    // SAVE APPOINTMENT
    private void AppointmentCall() {
        // The argument order must match the parameters of AppointmentAPI. The literal "offline" is
        // always sent alongside the selected type. The call is kept in a field.
        call = ApiClient.getClient().create(HEALTHApi.class).AppointmentAPI("appointment", userID, StrAPdocID, Name, Phone, StrAPdocDate, StrAPdocTime, Age,
                Address, Gender, Note, "offline", selectedBookingType2,refer);
        call.enqueue(new retrofit2.Callback<AppointmentConfirmModel>() {
            @Override
            public void onResponse(Call<AppointmentConfirmModel> call, Response<AppointmentConfirmModel> response) {
                try {
                    // msgcode "0" means booked with no payment step. This screen finishes so Back
                    // does not return to it.
                    if (response.body().getMsgcode().equalsIgnoreCase("0")) {
                        Intent intent = new Intent(PaymentMathodActivity.this, AppointmentConfirmActivity.class);
                        intent.putExtra("confirm_msg", response.body().getMessage());
                        intent.putExtra("confirm_msg2", "");
                        intent.putExtra("msgCode",0);
                        intent.putExtra("confirm_ID", response.body().getAppointmentID().trim());
                        startActivity(intent);
                        finish();
                    } else if (response.body().getMsgcode().equalsIgnoreCase("1")) {
                        // A refused booking shows the server's message and stays on this screen.
                        Toast.makeText(context, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    } else {

                        // Any code other than "0" or "1" is treated as needing payment. This
                        // activity is not finished, so leaving the payment screen returns here.
                        String amount = response.body().getAmount();
                        String appointmentID = response.body().getAppointmentID();

                        Intent intent = new Intent(PaymentMathodActivity.this, PaymentSDKActivity.class);

                        intent.putExtra("amount", amount);
                        intent.putExtra("appointmentId", appointmentID);
                        intent.putExtra("StredtName", Name);
                        intent.putExtra("StredtPhone", Phone);
                        intent.putExtra("userID", userID);
                        startActivity(intent);



                    }

                } catch (Exception e) {
                    // Any exception in the handling, such as a null body, is only logged and the
                    // user sees no message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<AppointmentConfirmModel> call, Throwable t) {
                // Cancelled calls end here too and are not logged.
                if (!call.isCanceled())
                    t.printStackTrace();
            }
        });
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Payment Method");
        setSupportActionBar(toolbar);
        // The up arrow shown here is handled in onOptionsItemSelected, which treats it as Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvMakePayment = findViewById(R.id.tvMakePayment);
        doctorName = findViewById(R.id.doctorName);
        doctorDesc = findViewById(R.id.doctorDesc);
        doctorTiming = findViewById(R.id.doctorTiming);
        doctorIMG = findViewById(R.id.doctorIMG);
        tv2 = findViewById(R.id.tv2);
        tv1 = findViewById(R.id.tv1);
        rbOnlinePayment = findViewById(R.id.rbOnlinePayment);
        rbOfflinePayment = findViewById(R.id.rbOfflinePayment);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //API GET DATA
    @SuppressLint("StaticFieldLeak")
    private class GetData extends AsyncTask<String, Void, String> {
        /**
         * Holds the parsed reply so doInBackground can read message and msgcode from it.
         */
        JSONObject jsonObjectList;
        // The options are gathered here and added to tabs on the UI thread, where the taps read it.
        List<tab> loadedTabs = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so it blocks the screen until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.show();
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... params) {
            String responseString = null;
            String strAPI = "http://www.clinic-app.example/mapp/index.php?view=appointment_offline&doctorID=" + StrAPdocID + "&userID=" + userID;
            // Only the logged copy has spaces replaced with %20; the request itself uses strAPI
            // unchanged.
            Log.d("strAPI", strAPI.replaceAll(" ", "%20"));
            try {
                RestClient client = new RestClient(strAPI);
                try {
                    // A failed Execute is only logged and the response is still read. An empty
                    // reply skips parsing, leaving resCode at its previous value ("" on first
                    // use), so onPostExecute takes the toast branch.
                    client.Execute(RequestMethod.POST);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String response = client.getResponse();
                Log.e("Register", response);
                if (response != null && response.length() != 0) {
                    jsonObjectList = new JSONObject(response);
                    if (jsonObjectList.length() != 0) {
                        resMessage = jsonObjectList.getString("message");
                        resCode = jsonObjectList.getString("msgcode");
                        // Options are parsed only when msgcode is "0". Each entry needs title,
                        // value and subtitle. A missing key throws, stopping the loop while
                        // keeping the entries already added.
                        if (resCode.equalsIgnoreCase("0")) {
                            JSONArray jsonArray = jsonObjectList.getJSONArray("tab");
                            if (jsonArray != null && jsonArray.length() != 0) {
                                for (int k = 0; k < jsonArray.length(); k++) {
                                    JSONObject c = jsonArray.getJSONObject(k);
                                    tab option = new tab();
                                    option.setTitle(c.getString("title"));
                                    option.setValue(c.getString("value"));
                                    option.setSubtitleString(c.getString("subtitle"));
                                    loadedTabs.add(option);

                                }
                            }
                        }


                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always returns null; results reach onPostExecute through the fields instead.
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (resCode.equalsIgnoreCase("0")) {
                // Options are added to tabs here rather than in doInBackground, so the click
                // handlers only ever see tabs change on the UI thread.
                tabs.addAll(loadedTabs);
                try {
                    // The first option becomes the default type. With only one option, get(1)
                    // throws after the first radio button is set, and the second keeps its layout
                    // text. Options after the second are ignored.
                    selectedBookingType2 =  tabs.get(0).getValue() ;
                    rbOnlinePayment.setText(tabs.get(0).getTitle());
                    tv1.setText(tabs.get(0).getSubtitleString());
                    rbOfflinePayment.setText(tabs.get(1).getTitle());
                    tv2.setText(tabs.get(1).getSubtitleString());

                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, resMessage, Toast.LENGTH_SHORT).show();

            }
        }
    }

    ///SET-GET
    class tab {
        /**
         * The title labels a radio button, the value is sent as the booking type, and the subtitle
         * fills the text view under it.
         */
        String title, value, subtitleString;

        public tab(String title, String value, String subtitleString) {
            this.title = title;
            this.value = value;
            this.subtitleString = subtitleString;
        }

        tab() {
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        String getSubtitleString() {
            return subtitleString;
        }

        void setSubtitleString(String subtitleString) {
            this.subtitleString = subtitleString;
        }
    }
}
