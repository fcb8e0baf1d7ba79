/*
 * Fetches contact details with the "contact" request and lets the user open the dialer on the
 * returned call number. onCreate wires the views through init, then runs ContactCall, or the retry
 * dialog when offline. The response fills the address, website, phone and email views from the
 * first contact and makes the content visible. phoneNumber is shared by the response handler, the
 * call button and the permission result. onDestroy cancels the request and closes any retry
 * dialog.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.model.ContactModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactActivity extends AppCompatActivity {

    Toolbar toolbar;
    Button btnCallnow;
    Global global;
    Call<ContactModel> call;
    /**
     * Empty until a successful response sets it; both dial paths check it before starting the
     * dialer.
     */
    String phoneNumber = "";
    TextView tvAddone,tvAddtwo,tvAddthree,tvAddfour;
    TextView tvAddwebsite,tvAddphone,tvAddemail;
    LinearLayout mainLin;
    ProgressBar pbdload;
    /**
     * Rebuilt on each ContactCall and given at most the first contact entry.
     */
    List<ContactModel.Contact> contactList;
    /**
     * Holds the most recent retry dialog so onDestroy can close it.
     */
    Dialog retryDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.initializeInstance(this);
        global=Global.getInstance();
        setContentView(R.layout.contact_view);

        init();

        if (global.isNetworkAvailable()){
            ContactCall();
        }else {
            retryInternet();
        }

        btnCallnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in, so this click needs
                // no call permission.
                if(!phoneNumber.equalsIgnoreCase("")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel: " + phoneNumber));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Must run before ContactCall, because the response callback writes into every view found
     * here.
     */
    private void init(){
        toolbar=findViewById(R.id.toolbar);
        btnCallnow = findViewById(R.id.btnCallnow);
        pbdload = findViewById(R.id.pbdload);
        tvAddone=findViewById(R.id.tvAddone);
        tvAddtwo=findViewById(R.id.tvAddtwo);
        tvAddthree=findViewById(R.id.tvAddthree);
        tvAddfour=findViewById(R.id.tvAddfour);
        tvAddwebsite=findViewById(R.id.tvAddwebsite);
        tvAddphone=findViewById(R.id.tvAddphone);
        tvAddemail=findViewById(R.id.tvAddemail);
        mainLin=findViewById(R.id.mainlin);
        toolbar.setTitle("Contact");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    private void ContactCall() {

        // A new list per request, so a retry after a failure never keeps an older entry.
        contactList=new ArrayList<>();

        final HEALTHApi request = ApiClient.getClient().create(HEALTHApi.class);
        call = request.ContactAPI("contact");
        call.enqueue(new Callback<ContactModel>() {
            @Override
            public void onResponse(Call<ContactModel> call, Response<ContactModel> response) {
                // The progress bar is hidden for every response, including those that end in the
                // error toast.
                pbdload.setVisibility(View.GONE);
                try {
                    // Only the first contact entry is used. Any exception here, such as a null
                    // body or field, shows the failure toast and leaves the content hidden.
                    if(response.body().getMsgcode().equalsIgnoreCase("0")) {
                        if (response.body().getContact().size()>0) {
                            contactList.add(response.body().getContact().get(0));
                            tvAddone.setText(response.body().getContact().get(0).getAddressLine1().trim());
                            tvAddtwo.setText(response.body().getContact().get(0).getAddressLine2().trim());
                            tvAddthree.setText(response.body().getContact().get(0).getAddressLine3().trim());
                            tvAddwebsite.setText(response.body().getContact().get(0).getWebsite().trim());
                            tvAddphone.setText(response.body().getContact().get(0).getPhone().trim());
                            tvAddemail.setText(response.body().getContact().get(0).getEmail().trim());
                            // The call button only appears when this number is non-empty. The
                            // click handler checks again because phoneNumber starts as "".
                            phoneNumber = response.body().getContact().get(0).getCall().trim();

                            mainLin.setVisibility(View.VISIBLE);
                            if (!phoneNumber.isEmpty())
                                btnCallnow.setVisibility(View.VISIBLE);
                        }
                        else {
                            // A success code with no contact entries shows the server message and
                            // keeps the content hidden.
                            Toast.makeText(ContactActivity.this,response.body().getMessage(),Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText(ContactActivity.this,response.body().getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                }
            }

            @Override
            public void onFailure(Call<ContactModel> call, Throwable t) {
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    if (pbdload != null)
                        pbdload.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // For request code 120, each permission result is handled on its own. A granted entry
        // opens the dialer when phoneNumber is known and is logged; a denied entry shows a toast
        // and is logged. Other request codes are ignored.
        switch (requestCode) {
            case 120: {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if(!phoneNumber.equalsIgnoreCase("")) {
                            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel: " + phoneNumber)));
                        }
                        Log.d("Permissions", "Permission Granted: " + permissions[i]);
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this,"Call Permission Denied!",Toast.LENGTH_SHORT).show();
                        Log.d("Permissions", "Permission Denied: " + permissions[i]);
                    }
                }
            }
            break;
        }
    }

    /**
     * Non-cancelable dialog that closes when Retry finds a connection and restarts the contact
     * request, or with the screen.
     */
    public void retryInternet() {
        final Dialog dialog = new Dialog(ContactActivity.this);
        // Saved so that onDestroy can close the dialog if the screen ends while it is still
        // showing.
        retryDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button btnRetry = dialog.findViewById(R.id.btnRetryinternet);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Retry dismisses the dialog and restarts the request only when a connection
                // exists; otherwise the dialog stays and a short toast explains why.
                if (global.isNetworkAvailable()) {
                    dialog.dismiss();
                    ContactCall();
                } else {
                    Toast.makeText(ContactActivity.this,"no internet",Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts the same as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onDestroy() {
        // The call is canceled before super.onDestroy, so onFailure sees isCanceled and skips the
        // toast and view updates. A retry dialog still showing is closed with the screen.
        if (call != null)
            call.cancel();
        if (retryDialog != null && retryDialog.isShowing())
            retryDialog.dismiss();

        super.onDestroy();
    }
}
