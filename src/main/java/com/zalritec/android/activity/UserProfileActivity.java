/*
 * Shows and edits the signed-in user's profile: on start it fetches the details for the stored
 * user id and fills the form, and the update button validates the form and posts it as a multipart
 * request. A profile picture is added through a chain of steps: a permission check, a camera or
 * gallery pick, background compression in ProcessIMG, then a crop. onActivityResult and
 * onRequestPermissionsResult route each stage by request code. The fields checkFile and
 * uploadFilePath carry the chosen image from that chain to sendProfileCall. Shared preferences
 * supply the user id and premium flag and are refreshed from both server replies, and a retry
 * dialog resumes the fetch or the update once the network returns.
 */
package com.zalritec.android.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.model.UpdateProfileModel;
import com.zalritec.android.model.UserProfileModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.zalritec.android.util.Constant.PREFS_NAME;
import static com.zalritec.android.util.Constant.USER_CITY;
import static com.zalritec.android.util.Constant.USER_EMAIL;
import static com.zalritec.android.util.Constant.USER_GENDER;
import static com.zalritec.android.util.Constant.USER_ID;
import static com.zalritec.android.util.Constant.USER_IMAGE;
import static com.zalritec.android.util.Constant.USER_MOBILE;
import static com.zalritec.android.util.Constant.USER_NAME;
import static com.zalritec.android.util.Constant.USER_PREMIUM;

/**
 * Activity holding the profile form; its state lives in instance fields shared by the click
 * listeners, the Retrofit callbacks and the ProcessIMG task, so all of them act on the same form
 * values and image path.
 */
public class UserProfileActivity extends AppCompatActivity {

    /**
     * Set true in ProcessIMG.onPostExecute once an image has been compressed and sent to the
     * cropper, false when processing fails and again after a successful update; sendProfileCall
     * attaches a file part only while it is true.
     */
    boolean checkFile = false;
    /**
     * takenImage holds the bitmap decoded from the compressed file and is recycled before each new
     * decode; bmpPic is the working bitmap inside ImgCompress and is recycled and cleared once it
     * has been written out.
     */
    Bitmap takenImage ,bmpPic;
    /**
     * Set in sendProfileCall from uploadFilePath; its name becomes the filename of the uploaded
     * file part.
     */
    File sourceFile;
    /**
     * Created anew at the start of each ProcessIMG run and dismissed in that run's onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * resume the matching step. They differ from the activity request codes 1 and 2 used for
     * camera and gallery results.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 67, REQUEST_READ_STORAGE_PERMISSION = 69, REQUEST_WRITE_STORAGE_PERMISSION = 118;
    /**
     * Path of the image to upload. ProcessIMG sets it to the compressed copy, and
     * showSelectedImage overwrites it with the cropped file when the crop returns RESULT_OK; if
     * the crop ends any other way, the compressed copy stays as the path that is uploaded.
     */
    private String uploadFilePath;
    /**
     * Fixed name of the camera output, so every capture lands at the same path in
     * getPhotoFileUri's folder and replaces the previous one.
     */
    public String photoFileName = "idealProfile.jpg";
    Button btnUpdateData;

    Toolbar toolbar;
    ProgressBar pbdload;
    NestedScrollView mainNesScroll;

    TextInputEditText edtName,edtAdd1,edtPincode,edtAge,edtCity,edtMobile,edtEmail;
    TextView edtBirthday,birth;
    ImageView imgChangeImage;
    CircleImageView imgUpdateimage;
    /**
     * Snapshot of the trimmed form values, taken on each update click and read by sendProfileCall,
     * including when the retry dialog calls it later.
     */
    String name = "", city = "" , mobile = "", email ="", gender = "", address = "",
            pincode = "",birthdate ="",age ="";
    RadioGroup genderGrp;
    RadioButton male,female;
    Global global;

    List<UserProfileModel.UserDatum> userDetails;
    /**
     * Opened in onCreate; read for the user id and premium flag and written by both server
     * callbacks.
     */
    SharedPreferences mprefs;
    /**
     * Read once in onCreate. An empty user id skips the initial fetch; a strPremium equal to
     * Premium, ignoring case, picks the screen opened after a successful update.
     */
    private String strUserId = "",strPremium = "";
    /**
     * Handles of the in-flight requests; onDestroy cancels only call, the profile fetch.
     */
    Call<UpdateProfileModel>updateCall;
    Call<UserProfileModel>call;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userprofile);
        // initializeInstance runs before getInstance; the shared Global then serves network
        // checks, keyboard hiding and toasts throughout the activity.
        Global.initializeInstance(this);
        global = Global.getInstance();

        // init binds every view field, so it must run before the listeners below are attached and
        // before getProfileCall touches the views.
        init();

        mprefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        strUserId = mprefs.getString(USER_ID,"");
        strPremium = mprefs.getString(USER_PREMIUM,"");

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            try{
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }



        // With network and a stored user id the form is filled from the server; with no user id
        // nothing is fetched. Without network the retry dialog with type 1 reruns the fetch.
        if (global.isNetworkAvailable()){
            if (!strUserId.isEmpty()){
                getProfileCall();
            }
        }else {
            retryInternet("1");
        }


        edtBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                global.hideKeyboard(UserProfileActivity.this);
                // A new Calendar per click, so the picker always opens on today's date rather than
                // on the birthdate already shown.
                final Calendar myCalendar = Calendar.getInstance();

                DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // monthOfYear is zero-based like Calendar.MONTH, so it is stored without
                        // adjustment.
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // mCal is taken after myCalendar, and myCalendar keeps the time of day
                        // from when the picker opened, so choosing today compares as earlier and
                        // is accepted; only later days are rejected.
                        Calendar mCal = Calendar.getInstance();
                        mCal.setTime(new Date());
                        // Adding zero days leaves mCal at the current instant.
                        mCal.add(Calendar.DATE, 0);


                        if(myCalendar.after(mCal)){
                            Toast.makeText(UserProfileActivity.this, "Please select valid date", Toast.LENGTH_SHORT).show();
                        }else {
                            updateLabel();
                        }


                    }

                    // Writes the date as day-month-year with two-digit day and month, so picking 5
                    // March 1990 (monthOfYear 2) gives 05-03-1990. The fixed Locale.US keeps the
                    // output independent of the device locale. The birth label is shown once a
                    // date is present.
                    private void updateLabel() {
                        String myFormat = "dd-MM-yyyy";
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                        edtBirthday.setText(sdf.format(myCalendar.getTime()));
                        birth.setVisibility(View.VISIBLE);
                    }

                };


                // Opens on today's year, month and day; because it is not cancelable, back and
                // outside taps do not close it and it ends through its own buttons.
                DatePickerDialog mDD = new DatePickerDialog(UserProfileActivity.this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                mDD.setCancelable(false);
                mDD.show();



            }
        });



        // Starts the image chain at the permission check in selectImage.
        imgChangeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });



        btnUpdateData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                global.hideKeyboard(UserProfileActivity.this);
                // The form is read into the fields first, so sendProfileCall and a later retry see
                // these values. Email is read but neither checked nor sent; mobile is checked for
                // length but not sent either. Both are read-only (see init) and filled only from
                // the server.
                name = edtName.getText().toString().trim();
                email = edtEmail.getText().toString().trim();
                city = edtCity.getText().toString().trim();
                mobile = edtMobile.getText().toString().trim();
                address = edtAdd1.getText().toString().trim();
                pincode = edtPincode.getText().toString().trim();
                age = edtAge.getText().toString().trim();
                birthdate = edtBirthday.getText().toString().trim();

                // Checks run in this order and stop at the first failure, each with its own toast:
                // name, address, mobile, gender, city, pincode, birthdate. Lengths count after
                // trimming, so a one-letter name or a 9-digit mobile is rejected; age is never
                // checked and may be empty.
                if (name.length() < 2 ){
                    Toast.makeText(UserProfileActivity.this, "Enter name!", Toast.LENGTH_SHORT).show();
                }
                else if (address.length() < 2){
                    Toast.makeText(UserProfileActivity.this, "Enter address!", Toast.LENGTH_SHORT).show();
                }
                else if (mobile.length() < 10){
                    Toast.makeText(UserProfileActivity.this, "Enter phone!", Toast.LENGTH_SHORT).show();
                }
                else if (genderGrp.getCheckedRadioButtonId() == -1){
                    Toast.makeText(UserProfileActivity.this, "Select gender!", Toast.LENGTH_SHORT).show();
                }
                else if (city.length() < 2){
                    Toast.makeText(UserProfileActivity.this, "Enter city!", Toast.LENGTH_SHORT).show();
                }
                else if (pincode.length() < 2){
                    Toast.makeText(UserProfileActivity.this, "Enter pincode!", Toast.LENGTH_SHORT).show();
                }


                else if (birthdate.isEmpty() || birthdate.equalsIgnoreCase("")){
                    Toast.makeText(UserProfileActivity.this, "Select Birthdate!", Toast.LENGTH_SHORT).show();
                }
                else {

                    // The gender check above ensures a checked id, so rb is found here. Only the
                    // two known buttons set gender; any other id leaves the value from an earlier
                    // click.
                    RadioButton rb = findViewById(genderGrp.getCheckedRadioButtonId());
                    int rbValue = rb.getId();
                    if (rbValue == R.id.genderMale){
                        gender = "male";
                    }else if (rbValue == R.id.genderFemale){
                        gender = "female";
                    }

                    // Without network the retry dialog with type 2 later calls sendProfileCall
                    // with this same snapshot.
                    if (global.isNetworkAvailable()){
                        sendProfileCall();
                    }else {
                        retryInternet("2");
                    }

                }

            }
        });


    }



    /**
     * Posts the form snapshot and, when checkFile is set, the image at uploadFilePath as a
     * multipart request, hiding the form behind the progress bar until the reply. A success stores
     * the returned user fields, finishes this screen and opens the next one; any other outcome
     * shows the form again so the user can retry.
     */
    private void sendProfileCall() {
        pbdload.setVisibility(View.VISIBLE);
        mainNesScroll.setVisibility(View.INVISIBLE);

        RequestBody myBody = null;

        MultipartBody.Part body = null;

        // Without a processed image the file part stays null and is passed to UpdateProfileAPI as
        // null.
        if (checkFile){
            Log.e("myfiles", "" + uploadFilePath);
            sourceFile = new File(uploadFilePath);
            myBody = RequestBody.create(MediaType.parse("image/*"), sourceFile);
            body = MultipartBody.Part.createFormData("file", sourceFile.getName(), myBody);
        }


        // Parts are passed to UpdateProfileAPI by position, not by their variable names. Keep this
        // order aligned with its declaration.
        RequestBody strMID = RequestBody.create(MediaType.parse("multipart/form-data"), strUserId);
        RequestBody strName = RequestBody.create(MediaType.parse("multipart/form-data"), name);
        RequestBody strCity = RequestBody.create(MediaType.parse("multipart/form-data"), city);
        RequestBody strGender = RequestBody.create(MediaType.parse("multipart/form-data"),gender);
        RequestBody strAge = RequestBody.create(MediaType.parse("multipart/form-data"), age);
        RequestBody strPincode = RequestBody.create(MediaType.parse("multipart/form-data"), pincode);
        RequestBody strDate = RequestBody.create(MediaType.parse("multipart/form-data"), birthdate);
        RequestBody strAddress = RequestBody.create(MediaType.parse("multipart/form-data"), address);
        RequestBody klass_key = RequestBody.create(MediaType.parse("multipart/form-data"), "change_profile");
        RequestBody webservice_name = RequestBody.create(MediaType.parse("multipart/form-data"), "update_info");

        Log.e("kfkkfkf", strUserId +"\n"+name+"\n"+ city+"\n"+gender+"\n"+
                age+"\n"+ pincode+"\n"+birthdate+"\n"+address+"\n");

        // Built from ApiClient's client and the HEALTHApi interface and queued asynchronously;
        // Retrofit on Android runs the callback on the main thread, which lets it touch views
        // directly.
        updateCall = ApiClient.getClient().create(HEALTHApi.class).UpdateProfileAPI(
                "change_profile","update_info",
                strMID,strName,strCity,
                strGender,strAge,strPincode,strDate,
                strAddress,body
        );
        updateCall.enqueue(new Callback<UpdateProfileModel>() {
            @Override
            public void onResponse(Call<UpdateProfileModel> call, Response<UpdateProfileModel> response) {
                Log.e("resres",String.valueOf(response.isSuccessful()));
                // The progress bar goes away on every reply; the form is shown again only on the
                // error and non-zero msgcode paths, because the success path leaves the screen.
                pbdload.setVisibility(View.GONE);
                // An HTTP error has no body: the form comes back, as on a network failure.
                if (response.body() == null) {
                    global.showToast("Error Occured. try after some time.");
                    mainNesScroll.setVisibility(View.VISIBLE);
                    return;
                }
                // Only USER_ID, USER_NAME, USER_MOBILE, USER_EMAIL and USER_IMAGE are refreshed
                // from the update reply. USER_CITY and USER_GENDER are written only by
                // getProfileCall.
                if (response.body().getMsgcode().equalsIgnoreCase("0")){
                    // A msgcode of 0 means success. Only the first entry of the user data list is
                    // used; an empty list still counts as success and finishes the screen without
                    // writing any preference.
                    if (response.body().getUserData().size() >0){
                        // Each put opens its own editor and apply, so the five writes are queued
                        // separately rather than in one commit.
                        mprefs.edit().putString(USER_ID,response.body().getUserData().get(0).getUserID()).apply();
                        mprefs.edit().putString(USER_NAME,response.body().getUserData().get(0).getName()).apply();
                        mprefs.edit().putString(USER_MOBILE,response.body().getUserData().get(0).getPhone()).apply();
                        mprefs.edit().putString(USER_EMAIL,response.body().getUserData().get(0).getEmail()).apply();
                        mprefs.edit().putString(USER_IMAGE,response.body().getUserData().get(0).getImage()).apply();
                    }

                    // Clears the preview and the pending-image flag before leaving, so this
                    // instance holds no image still marked for upload.
                    imgUpdateimage.setImageBitmap(null);
                    checkFile= false;

                    imgUpdateimage.requestFocus();
                    imgUpdateimage.setFocusable(true);
                    imgUpdateimage.setFocusableInTouchMode(true);

                    Toast.makeText(UserProfileActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();

                    // finish is called before startActivity; the activity is destroyed only after
                    // this callback returns, so the new screen still starts. Both targets get TYPE
                    // UPDATE_PROFILE, and the premium flag read in onCreate chooses between them.
                    finish();
                    if (strPremium.equalsIgnoreCase("Premium")){
                        Intent intent = new Intent(UserProfileActivity.this, PremiumMemberProfile.class);
                        intent.putExtra("TYPE","UPDATE_PROFILE");
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(UserProfileActivity.this, UsernewActivity.class);
                        intent.putExtra("TYPE","UPDATE_PROFILE");
                        startActivity(intent);
                    }

                }
                else {
                    // A non-zero msgcode keeps the screen open with the server's message, and
                    // checkFile stays set, so pressing update again sends the same image.
                    mainNesScroll.setVisibility(View.VISIBLE);
                    Toast.makeText(UserProfileActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UpdateProfileModel> call, Throwable t) {

                // Shows the exception message as a toast and brings the form back; any exception
                // raised while doing so is printed instead of propagating.
                try {
                    t.printStackTrace();
                    global.showToast(t.getMessage());
                    if (pbdload != null) {
                        pbdload.setVisibility(View.GONE);
                    }
                    if (mainNesScroll != null) {
                        mainNesScroll.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


    }


    /**
     * First step of the image chain: write permission is needed before getImgDialog creates its
     * folder on external storage. If it is missing, the request is made and
     * onRequestPermissionsResult opens the dialog once it is granted.
     */
    private void selectImage() {



        int hasWRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(UserProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);


        if (hasWRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(UserProfileActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE_PERMISSION);
        }

        else
            getImgDialog();

    }

    /**
     * Binds every view field and sets up the toolbar; it must run after setContentView, since
     * findViewById searches that layout.
     */
    private void init() {

        pbdload = findViewById(R.id.pbdload);
        mainNesScroll = findViewById(R.id.mainNesScroll);

        edtBirthday = findViewById(R.id.etdateofbirth);
        birth = findViewById(R.id.birth);
        edtName = findViewById(R.id.edtName);

        edtAdd1 = findViewById(R.id.edtAdd1);

        edtPincode = findViewById(R.id.edtPincode);
        edtAge = findViewById(R.id.edtAge);
        edtCity = findViewById(R.id.edtCity);

        edtMobile = findViewById(R.id.edtMobile);


        edtEmail = findViewById(R.id.edtEmail);

        imgUpdateimage = findViewById(R.id.imgUpdateimage);
        imgChangeImage = findViewById(R.id.imgChangeImage);

        genderGrp = findViewById(R.id.genderGrp);
        male = findViewById(R.id.genderMale);
        female = findViewById(R.id.genderFemale);

        toolbar =  findViewById(R.id.toolbar);
        toolbar.setTitle("Profile");
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so this order is
        // needed for the up arrow, which onOptionsItemSelected handles.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnUpdateData = findViewById(R.id.btnUpdateData);


        // Removing the key listener and focus makes mobile and email display-only; getProfileCall
        // is their only writer.
        edtMobile.setKeyListener(null);
        edtMobile.setFocusableInTouchMode(false);
        edtMobile.setFocusable(false);

        edtEmail.setKeyListener(null);
        edtEmail.setFocusableInTouchMode(false);
        edtEmail.setFocusable(false);

    }


    /**
     * Makes sure the .ZalriTec folder exists on external storage, where ImgCompress writes its
     * output, then offers camera, gallery or cancel. Each choice checks its own permission: on a
     * grant the pick starts with request code 1 for the camera or 2 for the gallery, otherwise
     * onRequestPermissionsResult finishes the step.
     */
    private void getImgDialog() {

        File dir = new File(Environment.getExternalStorageDirectory(), ".ZalriTec");
        if (!dir.exists()) {
            dir.mkdirs();
        }


        // Choices are matched by their text below, so the labels and the equals checks must change
        // together.
        final CharSequence[] items = {"Take photo", "Choose from Gallery", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(UserProfileActivity.this);

        builder.setTitle("Add Photo");

        builder.setItems(items, new DialogInterface.OnClickListener() {

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals("Take photo")) {
                    int hasCAMERA = ContextCompat.checkSelfPermission(UserProfileActivity.this, android.Manifest.permission.CAMERA);

                    if (hasCAMERA != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(UserProfileActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_CAMERA_PERMISSION);


                    } else {
                        // The camera app writes the full photo to getPhotoFileUri's file, so
                        // onActivityResult reads that path instead of the returned intent.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                getPhotoFileUri(photoFileName)); // set the image file name

                        // Starting an intent that no app can handle would crash, so only start it when resolved.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, 1);
                        }
                    }
                } else if (items[item].equals("Choose from Gallery")) {


                    int hasREAD_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(UserProfileActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE);

                    if (hasREAD_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(UserProfileActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_READ_STORAGE_PERMISSION);


                    } else {


                        // ACTION_PICK with an image type; the result is a content Uri that
                        // onActivityResult resolves to a file path.
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, 2);
                        }
                    }


                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();

    }


    /**
     * Resumes the image chain after a permission prompt. Each request asks for one permission, and
     * the loop handles every entry: a grant starts the step that was waiting and a denial is
     * logged. After a denial, shouldShowRequestPermissionRationale returning false means the
     * system will no longer prompt, so the user is offered the app settings page instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {

            case REQUEST_CAMERA_PERMISSION:
                for (int i = 0; i < permissions.length; i++) {

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        Log.d("Permissions CAMERA", "Permission Granted: " + permissions[i]);

                        // Repeats the camera launch from getImgDialog, with the same output file
                        // and request code 1.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                getPhotoFileUri(photoFileName)); // set the image file name

                        // Starting an intent that no app can handle would crash, so only start it when resolved.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, 1);
                        }

                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                        Log.d("Permissions CAMERA", "Permission Denied: " + permissions[i]);

                        if (!ActivityCompat.shouldShowRequestPermissionRationale(UserProfileActivity.this, Manifest.permission.CAMERA)) {
                            showMessageOKCancel("Camera Permission is needed for sending Image.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Open the app's settings page
                                            final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                            i.addCategory(Intent.CATEGORY_DEFAULT);
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(i);
                                        }
                                    }
                            );
                        }
                    }
                }
                break;


            case REQUEST_READ_STORAGE_PERMISSION:

                for (int i = 0; i < permissions.length; i++) {

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        Log.d("Permissions GALLARY", "Permission Granted: " + permissions[i]);
                        // This launch passes the images content Uri instead of setting a type; the
                        // result still arrives with request code 2 and gets the same handling.
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, 2);
                        }

                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                        Log.d("Permissions GALLARY", "Permission Denied: " + permissions[i]);

                        if (!ActivityCompat.shouldShowRequestPermissionRationale(UserProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                            // Built inline rather than through showMessageOKCancel, so this dialog
                            // has only a positive button and can be cancelled.
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(UserProfileActivity.this);
                            alertDialog.setCancelable(true);
                            alertDialog.setTitle("Permission necessary");
                            alertDialog.setMessage("Storage Permission is needed for sending Image.");

                            alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                                public void onClick(DialogInterface dialog, int which) {
                                    final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                }
                            });

                            AlertDialog alert = alertDialog.create();
                            alert.show();
                        }
                    }

                }

                break;


            case REQUEST_WRITE_STORAGE_PERMISSION:

                for (int i = 0; i < permissions.length; i++) {

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        Log.d("Permissions MAIN", "Permission Granted: " + permissions[i]);

                        // With write permission granted, the chain continues at the same dialog
                        // selectImage would have shown.
                        getImgDialog();


                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                        Log.d("Permissions MAIN", "Permission Denied: " + permissions[i]);

                        if (!ActivityCompat.shouldShowRequestPermissionRationale(UserProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showMessageOKCancel("Storage Permission Necessary for sending Image.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Open the app's settings page
                                            final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                            i.addCategory(Intent.CATEGORY_DEFAULT);
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(i);
                                        }
                                    }
                            );
                        }
                    }

                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }




    /**
     * Writes a reduced JPEG copy of the image at selectedImagePath under .ZalriTec and returns its
     * path; it is called only from ProcessIMG's background thread. If the file cannot be decoded,
     * decodeFile returns null and getWidth throws, which ProcessIMG turns into a failure.
     */
    private String ImgCompress(String selectedImagePath) {
        String filePath = selectedImagePath;
        Random random = new Random();
        // The random int names the output file, so each call writes a new file and may give a
        // negative name such as -42.jpg; earlier copies are not removed here.
        int index = random.nextInt();

        bmpPic = BitmapFactory.decodeFile(filePath);
        // Both sides must reach 1024 to trigger downsampling, so a 3000x800 image keeps its full
        // size. Each pass decodes the file again with a larger inSampleSize; for 1600x1200 the
        // first pass uses 2 and gives 800x600, which ends the loop.
        if (bmpPic.getWidth() >= 1024 && bmpPic.getHeight() >= 1024) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bmpPic.getWidth() >= 1024 && bmpPic.getHeight() >= 1024) {
                options.inSampleSize++;
                bmpPic = BitmapFactory.decodeFile(filePath, options);
            }
        }

        // Lower the JPEG quality until the image is below 200 KB
        int compressQuality = 104;
        int streamLength = 200 * 1024;
        // Starting at 104 makes the first pass use 99, then 94, 89 and so on; the loop ends at the
        // first quality whose in-memory JPEG is under 204800 bytes, and that quality is used again
        // for the file. The in-memory bytes are only measured, never written.
        while (streamLength >= 200 * 1024) {
            ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
            compressQuality -= 5;
            bmpPic.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);
            byte[] bmpPicByteArray = bmpStream.toByteArray();
            streamLength = bmpPicByteArray.length;

        }
        try {

            // This folder is created in getImgDialog, which always runs before an image can be
            // picked. Without it the stream cannot be opened, and the error is passed on, so
            // ProcessIMG reports failure and nothing is cropped or uploaded.
            FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ZalriTec/" + index + ".jpg");
            bmpPic.compress(Bitmap.CompressFormat.JPEG, compressQuality, fos);

            fos.flush();
            fos.close();
            if (bmpPic != null) {
                bmpPic.recycle();
                bmpPic = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // The caller decodes the written file and hands it on to the cropper.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ZalriTec/" + index + ".jpg";
    }



    /**
     * Hands the compressed file to the cropper as a file Uri; its result comes back in
     * onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void cropImage(String uploadFilePath) {
        CropImage.activity(Uri.fromFile(new File(uploadFilePath)))
                .start(this);
    }

    /**
     * Final step of the chain: the cropped file becomes uploadFilePath and is shown in the round
     * preview, decoded at full size on the main thread.
     */
    private void showSelectedImage(String uploadFilePath) {
        this.uploadFilePath = uploadFilePath;
        Bitmap bitmap = BitmapFactory.decodeFile(this.uploadFilePath);
        imgUpdateimage.setImageBitmap(bitmap);
    }


    /**
     * Routes each returned activity: code 1 is the camera, 2 the gallery, and the cropper's own
     * code its result. Any result other than RESULT_OK is ignored, so a cancelled pick or crop
     * leaves the earlier state unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 1) {

                try {
                    // Reads the fixed camera file again; if storage is not mounted,
                    // getPhotoFileUri returns null, the exception is caught and nothing else
                    // happens.
                    Uri uri = getPhotoFileUri(photoFileName);
                    new ProcessIMG().execute(uri.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }



            }

            else if (requestCode == 2) {
                try {
                    Uri uri = data.getData();

                    // The MediaStore DATA column gives the file path behind the picked content
                    // Uri, which ImgCompress needs because it decodes by path. A null cursor or an
                    // empty result throws inside the try, and the pick is dropped.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();

                    new ProcessIMG().execute(picturePath);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    showSelectedImage(resultUri.getPath());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                }
            }


        }

    }




    /**
     * Confirmation dialog with an OK button that runs okListener and a Cancel button that only
     * dismisses.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Only the fully mounted state counts; read-only media returns false.
     */
    private boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns a file Uri for fileName in the app's own Pictures/ideal folder, or null when
     * external storage is not mounted. A failed mkdirs is only logged, and the Uri is still
     * returned.
     */
    public Uri getPhotoFileUri(String fileName) {
        // Only available when external storage (SD Card) is mounted
        if (isExternalStorageAvailable()) {
            // App-specific pictures directory
            File mediaStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ideal");

            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                Log.d("idealTT", "failed to create directory");
            }
            // Return the file target for the photo based on filename
            return Uri.fromFile(new File(mediaStorageDir.getPath() + File.separator + fileName));
        }
        return null;
    }



    /**
     * Runs ImgCompress off the main thread behind a non-cancelable progress dialog, then starts
     * the cropper on success. doInBackground writes uploadFilePath and takenImage on the worker
     * thread; onPostExecute reads them on the main thread after the task is done.
     */
    private class ProcessIMG extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(UserProfileActivity.this);
            progressDialog.show();
            progressDialog.setMessage("Processing");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                // Any exception from compression, including a bad path or an undecodable file,
                // becomes false rather than ending the worker with an error.
                uploadFilePath = ImgCompress(strings[0]);

                if (takenImage != null) {
                    takenImage.recycle();
                    takenImage = null;
                }
                takenImage = BitmapFactory.decodeFile(uploadFilePath);

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The result is applied only while the dialog is still showing; checkFile turns true
            // as soon as the cropper starts, before the crop itself returns.
            if (progressDialog.isShowing() && progressDialog != null) {
                progressDialog.dismiss();
                if (success) {
                    cropImage(uploadFilePath);
                    checkFile = true;
                } else {
                    checkFile = false;
                }
            }
        }
    }


    /**
     * Fetches the stored user's details, fills the form and stores id, phone, email, image, city
     * and gender in preferences. The form stays hidden behind the progress bar until a reply or
     * failure arrives.
     */
    private void getProfileCall() {
        pbdload.setVisibility(View.VISIBLE);
        mainNesScroll.setVisibility(View.INVISIBLE);
        call = ApiClient.getClient().create(HEALTHApi.class).GetUserDetailsAPI(
                "change_profile","get_info",strUserId
        );
        call.enqueue(new Callback<UserProfileModel>() {
            @Override
            public void onResponse(Call<UserProfileModel> call, Response<UserProfileModel> response) {
                pbdload.setVisibility(View.GONE);
                if (response.body() == null) {
                    global.showToast("Error Occured. try after some time.");
                    mainNesScroll.setVisibility(View.VISIBLE);
                    return;
                }
                // A msgcode of 0 with at least one entry fills the form from the first entry; a
                // non-zero code shows the server's message instead.
                if(response.body().getMsgcode().equalsIgnoreCase("0")){
                    if(response.body().getUserData().size()>0){
                        mprefs.edit().putString(USER_ID,response.body().getUserData().get(0).getUserID()).apply();
                        mprefs.edit().putString(USER_MOBILE,response.body().getUserData().get(0).getPhone()).apply();
                        mprefs.edit().putString(USER_EMAIL,response.body().getUserData().get(0).getEmail()).apply();
                        mprefs.edit().putString(USER_IMAGE,response.body().getUserData().get(0).getImage()).apply();
                        mprefs.edit().putString(USER_CITY,response.body().getUserData().get(0).getCity()).apply();
                        // Gender is stored trimmed; the other stored values are kept as the server
                        // sent them.
                        mprefs.edit().putString(USER_GENDER,response.body().getUserData().get(0).getGender().trim()).apply();

                        try {
                            // Capitalize the first letter of each word of the name
                            StringBuffer result = new StringBuffer();
                            // Each run of letters is one word: its first letter is upper-cased and
                            // the rest lower-cased, and other characters are copied through, so
                            // jOHN o'neil becomes John O'Neil. A failure here leaves the name
                            // field untouched while the rest of the form still fills.
                            Pattern pattern = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
                            Matcher matcher = pattern.matcher(response.body().getUserData().get(0).getName().trim());

                            while (matcher.find()) {
                                matcher.appendReplacement(result,
                                        matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
                            }
                            edtName.setText(matcher.appendTail(result).toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        edtCity.setText(response.body().getUserData().get(0).getCity().trim());
                        edtMobile.setText(response.body().getUserData().get(0).getPhone().trim());
                        edtEmail.setText(response.body().getUserData().get(0).getEmail().trim());
                        edtAdd1.setText(response.body().getUserData().get(0).getAddress().trim());
                        edtAge.setText(response.body().getUserData().get(0).getAge().trim());
                        edtPincode.setText(response.body().getUserData().get(0).getPincode().trim());
                        edtBirthday.setText(response.body().getUserData().get(0).getBdate().trim());
                        // The label above the birthdate is shown only when a date of two or more
                        // characters came back.
                        if(edtBirthday.getText().toString().length()>1){
                            birth.setVisibility(View.VISIBLE);
                        }
                            // Picasso loads the image URL asynchronously into the preview, showing
                            // user_icon until it arrives; an empty URL leaves the preview as it
                            // is.
                            if(!response.body().getUserData().get(0).getImage().trim().equalsIgnoreCase("")){
                                Picasso.with(UserProfileActivity.this)
                                        .load(response.body().getUserData().get(0).getImage().trim())
                                        .noFade()
                                        .placeholder(R.drawable.user_icon)
                                        .into(imgUpdateimage);
                        }



                        // Matched after trimming and ignoring case; any other value leaves the
                        // group as it was, and the update check reports Select gender if nothing
                        // is checked.
                        if(response.body().getUserData().get(0).getGender().trim().equalsIgnoreCase("male")){
                            genderGrp.check(R.id.genderMale);
                        }else if(response.body().getUserData().get(0).getGender().trim().equalsIgnoreCase("female")){
                            genderGrp.check(R.id.genderFemale);
                        }

                    }
                }else{
                    Toast.makeText(UserProfileActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
                // The form is revealed on both msgcode outcomes; a failure also reveals it, with a toast.
                mainNesScroll.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<UserProfileModel> call, Throwable t) {
                // Cancellation from onDestroy also arrives here; the isCanceled check keeps that
                // case silent and leaves the form alone.
                t.printStackTrace();
                if (pbdload != null) {
                    pbdload.setVisibility(View.GONE);
                }
                if (!call.isCanceled()) {
                    global.showToast("Error Occured. try after some time.");
                    mainNesScroll.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Shows a blocking no-internet dialog whose retry button checks the network again: type 1
     * reruns getProfileCall and type 2 reruns sendProfileCall with the form values already
     * captured. While still offline the dialog stays and a toast appears; any other type just
     * closes it.
     */
    public void retryInternet(final String type) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button btnRetry = dialog.findViewById(R.id.btnRetryinternet);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (global.isNetworkAvailable()) {
                    dialog.dismiss();
                    if (type.equalsIgnoreCase("1")){
                        getProfileCall();
                    }else if (type.equalsIgnoreCase("2")){
                        sendProfileCall();
                    }

                } else {
                    global.showToast("No internet");
                }
            }
        });
        dialog.show();
    }

    /**
     * The toolbar's up arrow acts as back, after hiding the keyboard.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                global.hideKeyboard(this);
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onDestroy() {
        // Cancelling the fetch makes its onFailure run with isCanceled true, so no toast or view
        // update follows the destroy.
        Log.e("oncalldestrot","true");
        if (call!=null)
            call.cancel();

        super.onDestroy();
    }
}
