/*
 * Shows the online consultation options for one doctor, passed in through intent extras, and
 * forwards the user's pick to AppointmentActivity. onCreate binds the views, reads the doctor
 * extras and the stored user id, wires the payment button, then starts GetData. GetData fetches
 * the options in the background, fills the outer tabs list and builds a RadioGroup. Back on the UI
 * thread it puts the title, image and group on screen. The click handler reads tabs and rg, so it
 * only yields a choice after a load with message code 0 has finished.
 */
package com.zalritec.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.RequestMethod;
import com.zalritec.android.util.RestClient;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineConsultActivity extends AppCompatActivity {

    Toolbar toolbar;
    ProgressDialog progressDialog;
    SharedPreferences mprefs;
    Activity context;
    /**
     * DocID and UserId go into the request URL; the four Doc values are passed on unchanged to the
     * appointment screen.
     */
    String DocID,DocNAME,DocSPECIAL,DocIMG,UserId;
    /**
     * Written by GetData in the background and read in onPostExecute; resCode stays null when no
     * parsable reply arrived.
     */
    String title,image,resMessage,resCode;
    TextView tvMakePayment,tvTitle;
    LinearLayout llRadioBTN;
    ImageView ivImage;
    /**
     * Created by GetData only when the reply's msgcode is 0; before that it is null, and the click
     * handler's catch absorbs the resulting exception.
     */
    RadioGroup rg;

    /**
     * Gets one entry per option, in reply order; the click handler maps the checked button's text
     * back to a value through it.
     */
    List<tab> tabs = new ArrayList<>();
    /**
     * Receives the same buttons, in the same order, as tabs receives entries.
     */
    List<RadioButton> radioButtons = new ArrayList<>();
    GetData getData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_consult);

        context = OnlineConsultActivity.this;

        init();

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            DocID = extras.getString("DocID");
            DocNAME = extras.getString("DocNAME");
            DocSPECIAL = extras.getString("DocSPECIAL");
            DocIMG = extras.getString("DocIMG");
        }

        mprefs = getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to an empty string when no user id is stored, which is then sent as an empty
        // userID parameter.
        UserId = mprefs.getString(Constant.USER_ID, "");


        tvMakePayment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // With nothing checked the id is -1, findViewById returns null and the getText
                    // call below throws, landing in the catch.
                    int checkedRadioId = rg.getCheckedRadioButtonId();
                    RadioButton checkedRadio = findViewById(checkedRadioId);

                    String checkedValue = null;
                    // Matches by title, not by button id, and does not stop at the first hit, so
                    // with duplicate titles the last wins: titles A, B, A with values 1, 2, 3 give
                    // 3 for A. With no match checkedValue stays null and is sent as Type2.
                    for (int i=0;i<tabs.size();i++){
                        if(checkedRadio.getText().equals(tabs.get(i).getTitle())){
                            checkedValue = tabs.get(i).getValue();
                        }
                    }

                    Intent intent = new Intent(OnlineConsultActivity.this, AppointmentActivity.class);
                    intent.putExtra("APdocID", DocID);
                    intent.putExtra("APdocName", DocNAME);
                    intent.putExtra("APdocImg", DocIMG);
                    intent.putExtra("APdocSpecial", DocSPECIAL);
                    // Day, date and time go out as empty strings; Type1 fixes the mode as online
                    // and Type2 carries the chosen option's value.
                    intent.putExtra("APdocDay", "");
                    intent.putExtra("APdocDate", "");
                    intent.putExtra("APdocTime", "");
                    intent.putExtra("Type1", "online");
                    intent.putExtra("Type2", checkedValue);
                    startActivity(intent);
                    // Zero for both animations switches screens with no transition.
                    overridePendingTransition(0, 0);
                } catch (Exception e){
                    // No radio button selected (or options not loaded yet)
                    Toast.makeText(context, "Please select any one", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Kept in a field so onDestroy can cancel it.
        getData = new GetData();
        getData.execute();
    }

    @Override
    protected void onDestroy() {
        // A load still running when the screen goes must not touch its dialog and views.
        getData.cancel(false);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Must run after setContentView, because every lookup here searches the inflated layout;
     * making the toolbar the action bar routes its up arrow to onOptionsItemSelected.
     */
    private void init(){
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Online Consulting");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvMakePayment = findViewById(R.id.tvMakePayment);
        llRadioBTN = findViewById(R.id.llRadioBTN);
        ivImage = findViewById(R.id.ivImage);
        tvTitle = findViewById(R.id.tvTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home ){
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One option from the reply: title is the label shown on its radio button and value is what
     * gets forwarded as Type2.
     */
    class tab{

        String title;
        String value;

        tab(){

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

        public tab(String title, String value) {
            this.title = title;
            this.value = value;
        }
    }

    /**
     * As an inner class it writes the activity's fields directly; doInBackground returns null, so
     * results reach onPostExecute only through those fields.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetData extends AsyncTask<String, Void, String> {
        JSONObject jsonObjectList;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request starts and not cancelable, so the screen
            // stays blocked until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.show();
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
        }
        @Override
        protected String doInBackground(String... params) {
            // Only the logged copy has spaces turned into %20; the request itself uses the raw
            // string.
            String strAPI = "http://www.clinic-app.example/mapp/index.php?view=appointment_online&doctorID="+DocID+"&userID="+UserId;
            Log.d("strAPI", strAPI.replaceAll(" ", "%20"));

            try {
                RestClient client = new RestClient(strAPI);
                try {
                    // A failure here is only printed; the code still reads whatever response the
                    // client holds.
                    client.Execute(RequestMethod.POST);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String response = client.getResponse();
                Log.e("Register", response);

                // Null or empty reply: no field is set, resCode stays null and onPostExecute shows
                // the generic error toast.
                if (null == response || response.length() == 0) {

                } else {
                    jsonObjectList = new JSONObject(response);
                    if (jsonObjectList.length() != 0) {

                        // A missing message or msgcode key throws JSONException, caught below;
                        // onPostExecute then sees only the fields set before the throw.
                        resMessage = jsonObjectList.getString("message");
                        resCode = jsonObjectList.getString("msgcode");

                        // Only code 0 builds the options; any other code leaves rg null and its
                        // message is shown as a toast.
                        if (resCode.equalsIgnoreCase("0")) {
                            rg = new RadioGroup(context);
                            rg.setOrientation(RadioGroup.VERTICAL);

                            image = jsonObjectList.getString("image");
                            title = jsonObjectList.getString("title");

                            // getJSONArray throws when tab is absent; as resCode is already 0,
                            // onPostExecute still shows the title, image and an empty group.
                            JSONArray jsonArray = jsonObjectList.getJSONArray("tab");
                            if(jsonArray != null && jsonArray.length() != 0){
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    tab option = new tab();
                                    option.setTitle(jsonObject.getString("title"));
                                    option.setValue(jsonObject.getString("value"));
                                    tabs.add(option);

                                    RadioButton rbn = new RadioButton(context);
                                    rbn.setText(jsonObject.getString("title"));
                                    rbn.setTextSize(18);
                                    // Ids 0 to n-1 follow the array index; the click handler
                                    // ignores them and matches on text.
                                    rbn.setId(i);
                                    rbn.setPadding(0, 12, 0, 0);
                                    rg.addView(rbn);
                                    radioButtons.add(rbn);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // The literal goes first so a null resCode from a failed load simply takes the error
            // branch.
            if ("0".equalsIgnoreCase(resCode)) {
                tvTitle.setText(title);
                // DiskCacheStrategy.SOURCE keeps the downloaded original image in the disk cache.
                Glide.with(context).load(image).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivImage);
                llRadioBTN.addView(rg);
            } else {
                Toast.makeText(context, resMessage != null ? resMessage : "Error Occured. try after some time.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
