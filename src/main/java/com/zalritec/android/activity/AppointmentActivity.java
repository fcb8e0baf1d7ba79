/*
 * Collects patient details for a chosen doctor slot and either books it on the server or hands
 * everything to a payment-method screen. onCreate prefills name, phone and gender from saved
 * preferences and the doctor details from the launching intent, and it relabels the button to
 * Continue when Type1 is "offline". The click handler reads that label to choose its path. The
 * booking path validates the whole form, then posts the request directly or through a retry
 * dialog, while the other path needs only a gender. The booking callback routes by msgcode to a
 * confirmation screen, back to the form, or to a payment screen, and onDestroy cancels the request
 * and closes the dialog.
 */
package com.zalritec.android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.model.AppointmentConfirmModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppointmentActivity extends AppCompatActivity {
        /**
         * The latest booking request, kept so onDestroy can cancel it; each AppointmentCall
         * replaces it.
         */
        Call<AppointmentConfirmModel> call;
        /**
         * Set by retryInternet so onDestroy can dismiss a dialog that is still showing.
         */
        Dialog retryDialog;
        Toolbar toolbar;

        /**
         * submitBTN is a TextView whose label also acts as the mode switch read in onClick.
         */
        TextView submitBTN, doctorName, doctorDesc, doctorTiming;
        CircleImageView doctorIMG;
        RelativeLayout nameRel;
        TextInputEditText edtName, edtPhone, edtNotes,edtAge,edtAddress,etRefer;
        ProgressBar pbdload;
        SharedPreferences mprefs;
        Global global;
        ScrollView scrolltext;
        RadioGroup genderGrp;
        RadioButton male,female,other;
        /**
         * These "" defaults last only when no extras bundle is passed; with a bundle, the fields
         * read from it in onCreate take getString's values instead.
         */
        String StrdoctorName = "", StrdoctorDesc = "",StrIMG = "";
        String StrAPdocDay = "", StrAPdocDate = "",StredtNotes = "";
        String StredtName = "",StredtPhone = "",userID = "",StrAPdocID = "";
        String StrAPdocTime = "",StredtAddress = "",StredtAge = "",StrGender = "";
        /**
         * UserNAME, userMOBILE and userGENDER only prefill the form; what is sent is whatever the
         * fields hold when the button is pressed.
         */
        String UserNAME  = "",userMOBILE = "", userGENDER = "",Type1 = "",Type2 = "";
        /**
         * Referral text from etRefer, sent with the booking and passed to the payment-method
         * screen; an empty value is accepted.
         */
        String refer = "";
        @SuppressLint("SetTextI18n")
        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_appointment);
                Global.initializeInstance(this);
                global = Global.getInstance();
                // Every key read below falls back to "" when absent.
                mprefs = getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE);
                toolbar = findViewById(R.id.toolbar);
                submitBTN = findViewById(R.id.submitBTN);
                doctorIMG = findViewById(R.id.doctorIMG);
                doctorName = findViewById(R.id.doctorName);
                doctorDesc = findViewById(R.id.doctorDesc);
                doctorTiming = findViewById(R.id.doctorTiming);
                nameRel = findViewById(R.id.nameRel);
                edtName = findViewById(R.id.edtName);
                etRefer = findViewById(R.id.etRefer);
                edtPhone = findViewById(R.id.edtPhone);
                edtAddress = findViewById(R.id.edtAddress);
                edtAge = findViewById(R.id.edtAge);
                edtNotes = findViewById(R.id.edtNotes);
                scrolltext = findViewById(R.id.scrolltext);
                pbdload = findViewById(R.id.pbdload);

                genderGrp = findViewById(R.id.genderGrp);
                male = findViewById(R.id.genderMale);
                female = findViewById(R.id.genderFemale);
                other = findViewById(R.id.genderOther);

                toolbar.setTitle("Appointment Form");
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                // userID is never shown to the user; it only travels with the booking request and
                // the payment extras.
                userID = mprefs.getString(Constant.USER_ID, "");
                UserNAME = mprefs.getString(Constant.USER_NAME,"");
                userMOBILE = mprefs.getString(Constant.USER_MOBILE,"");
                userGENDER = mprefs.getString(Constant.USER_GENDER,"");

                edtName.setText(UserNAME);
                edtPhone.setText(userMOBILE);

                // A gender is preselected only for these three values, compared ignoring case.
                // Anything else, including "", leaves the group unchecked, so the user must pick
                // one.
                if(userGENDER.equalsIgnoreCase("male")){
                        genderGrp.check(R.id.genderMale);
                }else if(userGENDER.equalsIgnoreCase("female")){
                        genderGrp.check(R.id.genderFemale);
                }else if(userGENDER.equalsIgnoreCase("other")){
                        genderGrp.check(R.id.genderOther);
                }


                // Extras come from the screen that opened this one. With no bundle, the doctor
                // card is hidden and Type1 stays "", so the button keeps its layout label.
                Bundle bundle = getIntent().getExtras();
                if(bundle != null) {
                        StrAPdocID = bundle.getString("APdocID");
                        StrdoctorName = bundle.getString("APdocName");
                        StrdoctorDesc = bundle.getString("APdocSpecial");
                        StrIMG = bundle.getString("APdocImg");
                        StrAPdocDay = bundle.getString("APdocDay");
                        StrAPdocDate = bundle.getString("APdocDate");
                        StrAPdocTime = bundle.getString("APdocTime");
                        Type1 = bundle.getString("Type1");
                        Type2 = bundle.getString("Type2");


                        doctorName.setText(StrdoctorName);
                        doctorDesc.setText(StrdoctorDesc);
                        // Example: day "Mon", date "d" and time "10:00" show as "Mon, d - 10:00".
                        doctorTiming.setText(StrAPdocDay + ", " + StrAPdocDate + " - " + StrAPdocTime);
                        // An empty image path leaves the layout's image in place. Otherwise
                        // user_icon shows while loading, and noFade skips the fade-in.
                        if (!(StrIMG.isEmpty())) {
                                Picasso.with(AppointmentActivity.this).load(StrIMG.trim()).noFade()
                                        .placeholder(R.drawable.user_icon).into(doctorIMG);
                        }
                        nameRel.setVisibility(View.VISIBLE);
                }
                else{
                        nameRel.setVisibility(View.GONE);
                }
                // Only an exact, case-sensitive "offline" switches the label. The click handler
                // later tells the two paths apart by this label, so changing either text changes
                // which path runs.
                if (Type1.equals("offline")) {

                        submitBTN.setText("Continue");

                }
                submitBTN.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // All six fields are read and trimmed on every click, before the
                                // path is chosen, so both paths use the current values and
                                // whitespace-only input counts as empty.
                                global.hideKeyboard(AppointmentActivity.this);
                                StredtName = edtName.getText().toString().trim();
                                StredtPhone = edtPhone.getText().toString().trim();
                                refer = etRefer.getText().toString().trim();
                                StredtAddress = edtAddress.getText().toString().trim();
                                StredtAge = edtAge.getText().toString().trim();
                                StredtNotes = edtNotes.getText().toString().trim();

                                // Checks stop at the first failure, in this order: name, phone of
                                // at least 10 characters, age, gender, notes. The phone is checked
                                // only by length, not by its characters. Example: name "A", phone
                                // "98765" and age "" toast only "Enter phone!", because 5 < 10.
                                if (submitBTN.getText().equals("Book Appointment")) {
                                        if (StredtName.length() < 1) {
                                                Toast.makeText(AppointmentActivity.this,
                                                        "Enter name!", Toast.LENGTH_SHORT).show();
                                        } else if (StredtPhone.length() < 10) {
                                                Toast.makeText(AppointmentActivity.this,
                                                        "Enter phone!", Toast.LENGTH_SHORT).show();
                                        } else if (StredtAge.length() < 1) {
                                                Toast.makeText(AppointmentActivity.this,
                                                        "Enter age!", Toast.LENGTH_SHORT).show();
                                        } else if (genderGrp.getCheckedRadioButtonId() == -1)
                                        {
                                                Toast.makeText(AppointmentActivity.this,
                                                        "Select gender!", Toast.LENGTH_SHORT).show();

                                        }
                                        else if (StredtNotes.length() < 1) {
                                                Toast.makeText(AppointmentActivity.this,
                                                        "Enter decease concern!", Toast.LENGTH_SHORT).show();
                                        } else {

                                                // get selected radio button from radioGroup
                                                int selectedId = genderGrp.getCheckedRadioButtonId();
                                                // find the radiobutton by returned id
                                                RadioButton radioButton = findViewById(selectedId);

                                                // The stored values are lowercase, matching the
                                                // values compared against the saved preference in
                                                // onCreate.
                                                if(radioButton.getId() == R.id.genderMale){
                                                        StrGender = "male";
                                                }else if(radioButton.getId() == R.id.genderFemale){
                                                        StrGender = "female";
                                                }else if(radioButton.getId() == R.id.genderOther){
                                                        StrGender = "other";
                                                }
                                                // With no network, the values stay in the fields
                                                // captured above, and retryInternet posts them later
                                                // once Retry finds a connection.
                                                if (global.isNetworkAvailable()) {
                                                        AppointmentCall();
                                                } else {
                                                        retryInternet();
                                                }


                                        }
                                }
                                else{
                                        // This path runs for any label other than "Book
                                        // Appointment", such as "Continue", and checks only the
                                        // gender. The other fields are forwarded as typed, empty
                                        // or not, and nothing is sent to the server here.
                                        if (genderGrp.getCheckedRadioButtonId() == -1)
                                        {
                                                Toast.makeText(AppointmentActivity.this,
                                                        "Select gender!", Toast.LENGTH_SHORT).show();
                                        }
                                        else{
                                                // findViewById resolves the checked id to its
                                                // button. The three ids map to lowercase strings,
                                                // and an id outside them leaves StrGender as it was.
                                                RadioButton radioButton = findViewById(genderGrp.getCheckedRadioButtonId());

                                                if(radioButton.getId() == R.id.genderMale){
                                                        StrGender = "male";
                                                }else if(radioButton.getId() == R.id.genderFemale){
                                                        StrGender = "female";
                                                }else if(radioButton.getId() == R.id.genderOther){
                                                        StrGender = "other";
                                                }
                                                // The keys here differ from the ones this screen
                                                // reads (for example APdocID arrives but StrAPdocID
                                                // leaves), so the receiving screen must use these
                                                // names.
                                                Intent intent = new Intent(AppointmentActivity.this, PaymentMathodActivity.class);
                                                intent.putExtra("Name", StredtName);
                                                intent.putExtra("Phone", StredtPhone);
                                                intent.putExtra("Age", StredtAge);
                                                intent.putExtra("Note", StredtNotes);
                                                intent.putExtra("userID", userID);
                                                intent.putExtra("StrAPdocID", StrAPdocID);
                                                intent.putExtra("StrdoctorName", StrdoctorName);
                                                intent.putExtra("StrdoctorDesc", StrdoctorDesc);
                                                intent.putExtra("StrIMG", StrIMG);
                                                intent.putExtra("APdocDay", StrAPdocDay);
                                                intent.putExtra("APdocDate", StrAPdocDate);
                                                intent.putExtra("APdocTime", StrAPdocTime);
                                                intent.putExtra("Address", StredtAddress);
                                                intent.putExtra("Gender", StrGender);
                                                intent.putExtra("refer", refer);
                                                startActivity(intent);
                                        }


                                }
                        }
                });
        }

        /**
         * Same non-cancelable retry dialog as on the other screens. The only way out is Retry with
         * a network available, which posts the booking; it also closes with the screen.
         */
        public void retryInternet() {
                // A final local lets the listener dismiss this dialog, and the field copy serves
                // onDestroy.
                final Dialog dialog = new Dialog(this);
                retryDialog = dialog;
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.layout_nointernet);
                Button retry = dialog.findViewById(R.id.btnRetryinternet);
                retry.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                // Retry rechecks the network itself; AppointmentCall then posts
                                // the values captured at the last submit click.
                                if (global.isNetworkAvailable()) {
                                        dialog.dismiss();
                                        AppointmentCall();
                                } else {
                                        Toast.makeText(AppointmentActivity.this,"no internet",Toast.LENGTH_SHORT).show();
                                }
                        }
                });
                dialog.show();
        }

        /**
         * The form is hidden while the request runs. It is shown again when the booking is refused,
         * or from the catch block or onFailure.
         */
        private void AppointmentCall() {
                // The form is set INVISIBLE rather than GONE, so it keeps its space in the layout
                // while the progress bar shows.
                pbdload.setVisibility(View.VISIBLE);
                scrolltext.setVisibility(View.INVISIBLE);
                HEALTHApi service = ApiClient.getClient().create(HEALTHApi.class);
                // Fourteen arguments are passed by position in the order the HEALTHApi method
                // declares them. Swapping two String values would still compile, so this order
                // must stay aligned with the interface.
                call  = service.AppointmentAPI("appointment",userID,StrAPdocID,StredtName,StredtPhone,StrAPdocDate,StrAPdocTime,StredtAge,StredtAddress,StrGender,StredtNotes,Type1,Type2,refer);
                call.enqueue(new Callback<AppointmentConfirmModel>() {
                        @Override
                        public void onResponse(Call<AppointmentConfirmModel> call, Response<AppointmentConfirmModel> response) {
                                // The progress bar is hidden on every response, before the msgcode
                                // is examined.
                                pbdload.setVisibility(View.GONE);
                                try {
                                        // msgcode "0" means booked. Name and phone are cleared,
                                        // the confirmation screen gets the message, msgCode 0 and
                                        // the trimmed id, and this screen finishes so Back does
                                        // not return to the filled form.
                                        if (response.body().getMsgcode().equalsIgnoreCase("0")) {
                                                TextKeyListener.clear(edtName.getText());
                                                TextKeyListener.clear(edtPhone.getText());
                                                Intent intent = new Intent(AppointmentActivity.this, AppointmentConfirmActivity.class);
                                                intent.putExtra("confirm_msg",response.body().getMessage());
                                                intent.putExtra("confirm_msg2","");
                                                intent.putExtra("msgCode",0);
                                                intent.putExtra("confirm_ID",response.body().getAppointmentID().trim());
                                                startActivity(intent);
                                                finish();
                                        } else if (response.body().getMsgcode().equalsIgnoreCase("1")) {
                                                // A refused booking shows the server's message and
                                                // the form again.
                                                global.showToast(response.body().getMessage());
                                                scrolltext.setVisibility(View.VISIBLE);
                                        } else {

                                                // Any other msgcode opens the payment screen with
                                                // the server's amount and appointment id. This
                                                // screen is not finished, and the form stays
                                                // INVISIBLE as AppointmentCall left it.
                                                String amount = response.body().getAmount();
                                                String appointmentId = response.body().getAppointmentID();

                                                Intent intent = new Intent(AppointmentActivity.this, PaymentSDKActivity.class);
                                                intent.putExtra("amount", amount);
                                                intent.putExtra("appointmentId", appointmentId);
                                                intent.putExtra("StredtName", StredtName);
                                                intent.putExtra("StredtPhone", StredtPhone);
                                                intent.putExtra("userID",userID);
                                                startActivity(intent);

                                        }
                                } catch (Exception e) {
                                        // A null body or a missing field lands here. The form
                                        // comes back, but with no toast; only the stack trace is
                                        // logged.
                                        scrolltext.setVisibility(View.VISIBLE);
                                        e.printStackTrace();
                                }
                        }

                        @Override
                        public void onFailure(Call<AppointmentConfirmModel> call, Throwable t) {
                                // A cancel from onDestroy also arrives here; this check keeps a
                                // closing screen from toasting or touching its views.
                                if (!call.isCanceled()) {
                                        t.printStackTrace();
                                        global.showToast("Error Occurred. try after some time.");
                                        if (pbdload != null) {
                                                pbdload.setVisibility(View.GONE);
                                        }
                                        if (scrolltext != null) {
                                                scrolltext.setVisibility(View.VISIBLE);
                                        }
                                }
                        }
                });

        }

        @Override
        protected void onDestroy() {
                Log.e("onCall","true");
                // The cancel happens before super.onDestroy, so the callback, now routed to
                // onFailure, skips its work. A dialog that is still showing is dismissed so it
                // does not outlive the activity window.
                if(call != null)
                {
                        call.cancel();
                }
                if (retryDialog != null && retryDialog.isShowing()) {
                        retryDialog.dismiss();
                }
                super.onDestroy();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                int id = item.getItemId();
                if (id == android.R.id.home) {
                        // The keyboard is hidden before leaving, just as the submit button hides
                        // it before reading the fields.
                        global.hideKeyboard(AppointmentActivity.this);
                        onBackPressed();
                        return true;
                }
                return super.onOptionsItemSelected(item);
        }
}
