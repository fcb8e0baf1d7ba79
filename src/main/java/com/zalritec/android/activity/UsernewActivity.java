/*
 * Shows the signed-in user's profile: name, phone and photo taken from shared preferences. Below
 * them is a menu of rows, and each row opens another activity. Tapping the photo opens it in a
 * zoom dialog. Sign-out asks for confirmation, clears every stored preference, and restarts at
 * SigninActivity in a new task. The optional TYPE extra only changes what back does:
 * "UPDATE_PROFILE" sends the user to MainActivity instead of the previous screen.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritec.android.R;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.Global;
import com.squareup.picasso.Picasso;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsernewActivity extends AppCompatActivity {
    Toolbar toolbar;
    public Dialog dialog;
    CollapsingToolbarLayout collapsingToolbarLayout;
    String userNAME = "";
    SharedPreferences mprefs;
    /**
     * TYPE stays empty when the intent has no extras, and back then takes the default path.
     * StrImage holds the stored photo address, and an empty value means no photo.
     */
    String userPhone = "", StrFInalNAme="", StrImage="", TYPE="";
    TextView userName, userMobile, userLogout;
    ImageView imgUserProfile;
    RelativeLayout profRelative, appointmentRelative, announcementRelative, changepassRelative, helpRelative, feedbackRelative;
    /**
     * Set after initializeInstance, and used by sign-out to clear the Verify flag.
     */
    Global global;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userprofile_new);

        profRelative = findViewById(R.id.profRelative);
        appointmentRelative = findViewById(R.id.appointmentRelative);
        announcementRelative = findViewById(R.id.announcementRelative);
        changepassRelative = findViewById(R.id.changepassRelative);
        helpRelative = findViewById(R.id.helpRelative);
        feedbackRelative= findViewById(R.id.feedbackRelative);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            TYPE = extras.getString("TYPE");
        }
        toolbar = findViewById(R.id.toolbar);
        // Must come before getInstance, which returns the instance set up here.
        Global.initializeInstance(this);
        global = Global.getInstance();
        userLogout = findViewById(R.id.userLogout);
        imgUserProfile = findViewById(R.id.imgUserProfile);
        userName = findViewById(R.id.userName);
        userMobile = findViewById(R.id.userMobile);

        mprefs = getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE);
        userNAME = mprefs.getString(Constant.USER_NAME, "");
        userPhone = mprefs.getString(Constant.USER_MOBILE, "");
        StrImage = mprefs.getString(Constant.USER_IMAGE,"");
        // With no stored image, Picasso is skipped and the layout's own image stays. Otherwise
        // user_icon shows while the photo loads.
        if(!StrImage.equalsIgnoreCase("")){
            Picasso.with(UsernewActivity.this).load(StrImage).noFade().placeholder(R.drawable.user_icon).into(imgUserProfile);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);

        // With no stored name, the text view and the collapsing toolbar title keep their layout
        // defaults.
        if (!userNAME.isEmpty()) {
            // capitalize the first letter of each word
            StringBuffer resultString = new StringBuffer();
            // CASE_INSENSITIVE lets [a-z] match capitals too. So "abc DEF" becomes "Abc Def", and
            // any non-letter splits words, so "x-ray" becomes "X-Ray".
            Pattern regex = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
            Matcher regexMatcher = regex.matcher(userNAME);
            while (regexMatcher.find()) {
                // The groups hold only letters, so the replacement never has the $ or \ that
                // appendReplacement treats as special.
                regexMatcher.appendReplacement(resultString, regexMatcher.group(1).toUpperCase() + regexMatcher.group(2).toLowerCase());
            }
            // appendTail adds the text after the last match, such as trailing digits or spaces.
            StrFInalNAme = regexMatcher.appendTail(resultString).toString();
            userName.setText(StrFInalNAme);
            collapsingToolbarLayout.setTitle(StrFInalNAme);
        }
        // Always set, so an empty stored phone shows an empty line.
        userMobile.setText(userPhone);

        profRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profile = new Intent(UsernewActivity.this, UserProfileActivity.class);
                startActivity(profile);
            }
        });
        appointmentRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent history = new Intent(UsernewActivity.this, AppointmentHistoryActivity.class);
                startActivity(history);
            }
        });
        announcementRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent notification = new Intent(UsernewActivity.this, NotificationActivity.class);
                startActivity(notification);
            }
        });
        changepassRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent changepass= new Intent(UsernewActivity.this, ChangePasswordActivity.class);
                startActivity(changepass);
            }
        });
        helpRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent help = new Intent(UsernewActivity.this, HelpActivity.class);
                startActivity(help);
            }
        });
        feedbackRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UsernewActivity.this, PremiumAppointmentHistoryActivity.class));
            }
        });
        userLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UsernewActivity.this);
                builder.setMessage("Are you sure you want to sign out?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The Verify flag is written through Global before the whole preferences
                        // file is cleared.
                        global.setPrefBoolean("Verify", false);
                        SharedPreferences settings = getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // clear() removes every key in this file, including the user id, name,
                        // phone and image that other screens read.
                        editor.clear();
                        editor.apply();
                        Intent intro = new Intent(getApplicationContext(), SigninActivity.class);
                        // NEW_TASK with CLEAR_TASK drops this and every other activity in the
                        // task, so back from sign-in cannot return here.
                        intro.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intro);

                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
        imgUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is built on each tap and kept in the field, so the close button's
                // listener dismisses the one now showing.
                dialog = new Dialog(UsernewActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.userprofileimage_zoom);
                // A transparent window background leaves only the zoom layout's own content
                // visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(true);

                ImageView imgDisplay = dialog.findViewById(R.id.imgDisplay);
                ImageView imgClose = dialog.findViewById(R.id.imgClose);
                try {
                    // The dialog shows the photo only when one is stored. Otherwise imgDisplay
                    // keeps its layout image.
                    if(!StrImage.equalsIgnoreCase("")){
                        Picasso.with(UsernewActivity.this).load(StrImage).noFade().placeholder(R.drawable.user_icon).into(imgDisplay);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                imgClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

    }
    public void onBackPressed()
    {
        // After a profile update, this goes to MainActivity explicitly and finishes, instead of
        // returning to the screen that opened it.
        if (TYPE.equalsIgnoreCase("UPDATE_PROFILE")) {
            startActivity(new Intent(UsernewActivity.this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow takes the same path as back, including the UPDATE_PROFILE case.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
