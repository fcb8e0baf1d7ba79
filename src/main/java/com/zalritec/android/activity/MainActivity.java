/*
 * Hosts the home screen: a dashboard fragment fills the container, and a navigation drawer opens
 * other screens, in-app web pages, browser links, the store listing, or sign-out. onCreate fills
 * the drawer header with the stored name, title-cased, and the stored email. It also sets up the
 * toolbar and an ActionBarDrawerToggle, which onPostCreate and onConfigurationChanged keep in
 * sync. Drawer closes are posted 150 ms later through a Handler. Back first closes an open drawer;
 * otherwise doExit needs a second press within two seconds to leave.
 */
package com.zalritec.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.transition.Transition;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.fragment.DashBoardFragment;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.Global;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show the toast.
     */
    private long exitTime = 0;
    ActionBarDrawerToggle toggle;
    DrawerLayout drawer;
    TextView username,useremail;
    /**
     * StrFInalNAme holds the title-cased name; userPremium is re-read from preferences on each
     * header click.
     */
    String userNAME="",userEMAIL="",StrFInalNAme = "",userPremium = "";
    SharedPreferences mprefs;
    String fcmTOKEN = "";
    Global global;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Global.initializeInstance(MainActivity.this);
        global = Global.getInstance();
        mprefs  =  getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE);
        // On Lollipop and later, enter and exit use a fade that leaves the status-bar and
        // navigation-bar backgrounds out, so those bars do not fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition transition = new Fade();
            transition.excludeTarget(android.R.id.statusBarBackground, true);
            transition.excludeTarget(android.R.id.navigationBarBackground, true);
            this.getWindow().setExitTransition(transition);
            this.getWindow().setEnterTransition(transition);
        }
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Header view 0 holds the name and email text views.
        View header = navigationView.getHeaderView(0);
        username =header.findViewById(R.id.username);
        useremail =header.findViewById(R.id.useremail);
        try {
            // If fetching the token throws, fcmTOKEN stays an empty string.
            fcmTOKEN =  FirebaseInstanceId.getInstance().getToken();
            Log.e("fcmfcm", "token loaded");
        } catch (Exception e){
            e.printStackTrace();
        }

        userNAME = mprefs.getString(Constant.USER_NAME, "");
        userEMAIL = mprefs.getString(Constant.USER_EMAIL,"");
        // With no stored name, the header name keeps whatever the layout sets.
        if(!userNAME.isEmpty()){
            // capitalize the first letter of each word of the user name
            StringBuffer sb = new StringBuffer();
            // Each run of letters is one match: its first letter is upper-cased and the rest
            // lower-cased, and non-letters stay as they are, e.g. "anne-MARIE o2" becomes
            // "Anne-Marie O2".
            Pattern p = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(userNAME);
            while (m.find()) {
                m.appendReplacement(sb,m.group(1).toUpperCase() + m.group(2).toLowerCase());
            }
            // appendTail adds any text after the last match, such as trailing spaces or digits.
            StrFInalNAme = m.appendTail(sb).toString();
            username.setText(StrFInalNAme);
        }
        useremail.setText(userEMAIL);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The dashboard replaces whatever the container holds each time onCreate runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new DashBoardFragment()).commit();
        drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer; syncState draws the icon for
        // the current open or closed state.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        // Header click: the drawer is closed 150 ms later, and the profile screen is chosen from
        // the premium preference read at that moment.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawer.closeDrawer(GravityCompat.START);
                    }
                }, 150);
                userPremium = mprefs.getString(Constant.USER_PREMIUM,"");
                // Matched without regard to case; any other value, including an empty one, opens
                // UsernewActivity.
                if(userPremium.equalsIgnoreCase("Premium")){
                    startActivity(new Intent(MainActivity.this, PremiumMemberProfile.class));
                }else {
                    startActivity(new Intent(MainActivity.this, UsernewActivity.class));
                }

            }
        });

    }
    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it and never reaches the exit logic.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawer.closeDrawer(GravityCompat.START);
                }
            }, 150);
        } else {
            doExit();
        }
    }
    /**
     * Sets or clears just the translucent-status bit with OR and AND-NOT, keeping all other window
     * flags; below KitKat it does nothing.
     */
    private void setTranslucentStatusFlag(boolean on) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            WindowManager.LayoutParams winParams = w.getAttributes();
            if (on) {
                winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            } else {
                winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            }
            w.setAttributes(winParams);
        }
    }

    public void doExit() {
        // A press at time t shows the toast and stores t; the next press at t+1500 ms exits, while
        // one at t+2500 ms shows the toast again and restarts the window.
        if (System.currentTimeMillis() - exitTime > 2000){
            Toast.makeText(this,"Press again to exit",Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            // The exit path starts SplashActivity in a cleared task with EXIT set to true.
            Intent nextScreen = new Intent(this, SplashActivity.class);
            nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            nextScreen.putExtra("EXIT", true);
            startActivity(nextScreen);
        }
    }
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
         // Each branch only starts a screen or a dialog; every branch then falls through to the
         // delayed drawer close and returns true.
         int id = item.getItemId();
        // Home starts nothing because the dashboard is already shown.
        if (id == R.id.nav_home) {
        } else if (id == R.id.nav_feedback) {
            startActivity(new Intent(this, PremiumAppointmentHistoryActivity.class));
        } else if (id == R.id.nav_manage) {
           try {
               Intent intentkbc = new Intent(this, KnowladgeCenter.class);
               startActivity(intentkbc);
           }catch (Exception e){
               Toast.makeText(this, "No Browser Found!", Toast.LENGTH_SHORT).show();
           }
        } else if (id == R.id.nav_shop) {
            try {
                Intent intenshop = new Intent(this, WebviewActivity.class);
                intenshop.putExtra("webNAME", "Shop");
                intenshop.putExtra("webURL", "https://clinic-portal.example/shop/");
                startActivity(intenshop);
            }catch (Exception e){
                Toast.makeText(this, "No Browser Found!", Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.nav_video) {
            try {
                Intent intencourses = new Intent(this, WebviewActivity.class);
                intencourses.putExtra("webNAME", "Video Courses");
                intencourses.putExtra("webURL", "https://clinic-portal.example/lp-courses/");
                startActivity(intencourses);
            }catch (Exception e){
                Toast.makeText(this, "No Browser Found!", Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.nav_about) {
            startActivity(new Intent(MainActivity.this, AboutActivity.class));

        } else if (id == R.id.nav_consulthelp) {
            startActivity(new Intent(MainActivity.this, ConsultingHelpActivity.class));

        } else if(id == R.id.nav_help){
            startActivity(new Intent(this,HelpActivity.class));
        }else if(id == R.id.nav_contact){
            startActivity(new Intent(this,ContactActivity.class));
        }else if(id == R.id.nav_rateus){
            // Opens the store listing for this package; if no app handles the market URI, the
            // exception is caught and a toast is shown.
            try { Uri uri = Uri.parse("market://details?id=" + getPackageName());
                startActivity(new Intent(Intent.ACTION_VIEW,uri));
            }catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }else if (id == R.id.nav_noti) {
            startActivity(new Intent(MainActivity.this, NotificationActivity.class));

        } else if (id == R.id.nav_suscess) {
            try {
                // These items open the page in an external app through ACTION_VIEW; the catch
                // handles the case where no activity can take the intent.
                Intent intentss = new Intent(Intent.ACTION_VIEW, Uri.parse("http://clinic-portal.example/ahc-success-stories/"));
                startActivity(intentss);
            }catch (Exception e){
                Toast.makeText(this, "No Browser Found!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        } else if (id == R.id.nav_blog) {
            try {
                Intent intentBLOG = new Intent(Intent.ACTION_VIEW, Uri.parse("http://clinic-portal.example/blog/"));
                startActivity(intentBLOG);
            }catch (Exception e){
                Toast.makeText(this, "No Browser Found!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        } else if (id == R.id.nav_desease) {
            try {
                Intent intendisease = new Intent(Intent.ACTION_VIEW, Uri.parse("http://clinic-portal.example/diseases-disorder/"));
                startActivity(intendisease);
            }catch (Exception e){
                Toast.makeText(this, "No Browser Found!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        } else if (id == R.id.nav_media) {
            try {
                Intent mediaintent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://clinic-portal.example/media/"));
                startActivity(mediaintent);
            }catch (Exception e){
                Toast.makeText(this, "No Browser Found!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        } else if (id == R.id.nav_event) {
            try {
                // In-app pages go to WebviewActivity with a title and a URL passed as extras.
                Intent intentEvent = new Intent(this, WebviewActivity.class);
                intentEvent.putExtra("webNAME", "Further Events");
                intentEvent.putExtra("webURL", "https://clinic-portal.example/events/");
                startActivity(intentEvent);
            }catch (Exception e){
                Toast.makeText(this, "No Browser Found!", Toast.LENGTH_SHORT).show();
            }
        }else if (id == R.id.nav_invite) {
            startActivity(new Intent(this,InviteActivity.class));

        }else if (id == R.id.nav_newsletter) {
            startActivity(new Intent(this,NewsLetterActivity.class));

        }else if (id == R.id.nav_appointment) {
            startActivity(new Intent(MainActivity.this, DoctorsNameActivity.class));
        } else if (id == R.id.nav_prescription) {

            // Medicines and the health tracker are opened with an empty BookID and TYPE "NORMAL".
            Intent intentpres = new Intent(MainActivity.this, Medicines.class);
            intentpres.putExtra("BookID","");
            intentpres.putExtra("TYPE","NORMAL");
            startActivity(intentpres);
        }else if (id == R.id.nav_health_tracker){
            Intent intentHealth = new Intent(MainActivity.this, HealthTrackerActivity.class);
            intentHealth.putExtra("BookID","");
            intentHealth.putExtra("TYPE","NORMAL");
            startActivity(intentHealth);

        }else if (id == R.id.nav_logout) {
            // Sign-out asks for confirmation first; "No" only dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("Are you sure you want to sign out?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    dialoginterface.dismiss();
                    // Verify is set to false and then the whole preferences file is cleared. The
                    // sign-in screen then starts in a cleared task, so back cannot return to this
                    // screen.
                    global.setPrefBoolean("Verify", false);
                    SharedPreferences.Editor mEditor = getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE).edit();
                    mEditor.clear();
                    mEditor.apply();
                    Intent intent = new Intent(getApplicationContext(), SigninActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    dialoginterface.dismiss();
                }
            });
            AlertDialog alertdialog = builder.create();
            alertdialog.show();
        }
        // The drawer is closed 150 ms after any item, including the one that opens the sign-out
        // dialog.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                drawer.closeDrawer(GravityCompat.START);
            }
        }, 150);

        // Returning true marks the item as handled so the drawer shows it as selected.
        return true;
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Re-syncs the drawer icon once any saved drawer state has been restored.
        toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes to the toggle so the drawer icon stays in step.
        toggle.onConfigurationChanged(newConfig);
    }

}
