/*
 * Declares Retrofit endpoints that all target index.php under the client's base URL. Callers pass
 * the operation name as the "view" query value, and the response JSON is mapped onto the named
 * model class by the converter. Every method is a GET with only query parameters, except
 * UpdateProfileAPI, which posts multipart form parts with "view" and "page" still sent in the
 * query string. Listing calls take an integer page number named pagecode, and the profile calls
 * use "userID1" as the parameter name.
 */
package com.zalritec.android.util;

import com.zalritec.android.model.AboutModel;
import com.zalritec.android.model.AppHistoryDetailsModel;
import com.zalritec.android.model.AppointmentConfirmModel;
import com.zalritec.android.model.AppointmentHistoryModel;
import com.zalritec.android.model.ChatHelpModel;
import com.zalritec.android.model.ContactModel;
import com.zalritec.android.model.DashBoardModel;
import com.zalritec.android.model.DoctorDetailsModel;
import com.zalritec.android.model.DoctorsModel;
import com.zalritec.android.model.FeedbackModel;
import com.zalritec.android.model.HealthTrackerDetailsModel;
import com.zalritec.android.model.HealthTrackerModel;
import com.zalritec.android.model.HelpModel;
import com.zalritec.android.model.InviteModel;
import com.zalritec.android.model.MedicinesModel;
import com.zalritec.android.model.NotificationDetailModel;
import com.zalritec.android.model.NotificationModel;
import com.zalritec.android.model.RegisterModel;
import com.zalritec.android.model.SpecialModel;
import com.zalritec.android.model.UpdateProfileModel;
import com.zalritec.android.model.UserProfileModel;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Each method returns a Call that sends nothing until it is executed or enqueued. A Call can be
 * used only once; clone it to repeat a request. Query values passed as null are left out of the
 * URL. In UpdateProfileAPI, the unnamed MultipartBody.Part must carry its own form name and may be
 * null, in which case the part is skipped.
 */
public interface HEALTHApi {

    // Register API

    @GET("index.php")
    Call<RegisterModel> RegisterAPI(

            @Query("view") String register,
            @Query("name") String name,
            @Query("phone") String phone,
            @Query("email") String email,
            @Query("city") String city,
            @Query("pincode") String pincode,
            @Query("pass") String pass,
            @Query("age") String age
    );

    // Specialization API

    @GET("index.php")
    Call<SpecialModel> SpecialAPI(@Query("view") String special);

    // Login API

    @GET("index.php")
    Call<RegisterModel> LoginAPI(

            @Query("view") String login,
            @Query("name") String userName,
            @Query("pass") String pass
    );

    // Forgot Password API

    @GET("index.php")
    Call<HelpModel> ForgotAPI(

            @Query("view") String forgot,
            @Query("name") String name
    );

    // get user profile API

    @GET("index.php")
    Call<UserProfileModel> ProfileAPI(

            @Query("view") String profile,
            @Query("page") int page,
            @Query("userID1") int userID
    );

    // update user profile API

    @Multipart
    @POST("index.php")
    Call<UpdateProfileModel> UpdateProfileAPI(

            @Query("view") String profile,
            @Query("page") String page,
            @Part("userID") RequestBody userID,
            @Part("name") RequestBody fname,
            @Part("city") RequestBody city,
            @Part("gender") RequestBody gender,
            @Part("age") RequestBody age,
            @Part("pincode") RequestBody pincode,
            @Part("bdate") RequestBody dob,
            @Part("address") RequestBody address,
            @Part MultipartBody.Part file
    );

    // AboutUs API

    @GET("index.php")
    Call<AboutModel> AboutAPI(

            @Query("view") String about
    );

    // Contact API

    @GET("index.php")
    Call<ContactModel> ContactAPI(@Query("view") String contact);

    // Change Password API

    @GET("index.php")
    Call<HelpModel> ChangePassAPI(

            @Query("view") String pass,
            @Query("userID") String userID,
            @Query("page") String page,
            @Query("current_pass") String currentPass,
            @Query("new_pass") String newPass
    );

    // User Details API

    @GET("index.php")
    Call<UserProfileModel> GetUserDetailsAPI (

            @Query("view") String details,
            @Query("page") String page,
            @Query("userID1") String userID
    );

    // Help API

    @GET("index.php")
    Call<HelpModel> HelpAPI(

            @Query("view") String help,
            @Query("name") String name,
            @Query("email") String email,
            @Query("contact_no") String contactNo,
            @Query("message") String message
    );

    // Invite API

    @GET("index.php")
    Call<InviteModel> InviteAPI(@Query("view") String invite);

    // newsletter API

    @GET("index.php")
    Call<HelpModel> NewsLetterAPI(

            @Query("view") String letter,
            @Query("name") String name,
            @Query("email") String email,
            @Query("phone") String phone,
            @Query("city") String city
    );

    // Notification API

    @GET("index.php")
    Call<NotificationModel> NotificationAPI(@Query("view") String notification);

    // Dashboard API

    @GET("index.php")
    Call<DashBoardModel> DashboardAPI (

            @Query("view") String dashboard,
            @Query("userID") String userID,
            @Query("token") String token,
            @Query("deviceID") String deviceID
    );

    // Doctors API

    @GET("index.php")
    Call<DoctorsModel> DoctorsAPI(

            @Query("view") String doctor,
            @Query("pagecode") int page
    );

    // find doctor API

    @GET("index.php")
    Call<DoctorsModel> FindDoctorsAPI (

            @Query("view") String doctor,
            @Query("catID") String catID,
            @Query("pagecode") int page
    );

    // Doctor Details API

    @GET("index.php")
    Call<DoctorDetailsModel> GetDocDetailsAPI (

            @Query("view") String doctor,
            @Query("doctorID") String doctorID
    );

    // Appointment Confirm

    @GET("index.php")
    Call<AppointmentConfirmModel> AppointmentAPI (

            @Query("view") String appointment,
            @Query("userID") String userID,
            @Query("doctorID") String doctorID,
            @Query("name") String name,
            @Query("phone") String phone,
            @Query("consult_date") String consult_date,
            @Query("Time") String time,
            @Query("age") String age,
            @Query("address") String address,
            @Query("gender") String gender,
            @Query("notes") String notes,
            @Query("booking_type1") String booking_type1,
            @Query("booking_type2") String booking_type2,
            @Query("refer") String refer
    );

    // Appointment History

    @GET("index.php")
    Call<AppointmentHistoryModel> AppHistoryAPI (

            @Query("view") String history,
            @Query("userID") String userID,
            @Query("pagecode") int page
    );

    // Health Tracker API

    @GET("index.php")
    Call<HealthTrackerModel> HealthTrackerAPI (

            @Query("view") String healthtracker,
            @Query("userID") String userID,
            @Query("bookID") String bookID
    );

    // Health Tracker Details API

    @GET("index.php")
    Call<HealthTrackerDetailsModel> HealthTrackerDetailsAPI (

            @Query("view") String healthtracker,
            @Query("page") String page,
            @Query("userID") String userID,
            @Query("h_ID") String h_ID,
            @Query("pagecode") int pagecode,
            @Query("bookID") String bookID
    );

    // Appointment History Details

    @GET("index.php")
    Call<AppHistoryDetailsModel> AppHistoryDetailsAPI (

            @Query("view") String history,
            @Query("userID") String userID,
            @Query("bookID") String bookID
    );

    // Medicines Details API

    @GET("index.php")
    Call<MedicinesModel> MedicinesAPI (

            @Query("view") String medicines,
            @Query("userID") String userID,
            @Query("bookID") String bookID
    );

    // Cancel Appointment API

    @GET("index.php")
    Call<HelpModel> CancelAppointmentAPI (

            @Query("view") String cancel,
            @Query("userID") String userId,
            @Query("bookID") String bookID
    );

    // Feedback API

    @GET("index.php")
    Call<FeedbackModel> FeedbackAPI (

            @Query("view") String feedback,
            @Query("bookID") String bookID,
            @Query("rate") String rate,
            @Query("message") String message
    );

    // get notification details

    @GET("index.php")
    Call<NotificationDetailModel> GetNotificationDetail(

            @Query("view") String notification,
            @Query("id") String id
    );

    // complete health tracker API

    @GET("index.php")
    Call<HelpModel> CompleteHealthAPI (

            @Query("view") String health,
            @Query("page") String page,
            @Query("userID") String userID,
            @Query("h_ID") String h_ID,
            @Query("date") String date,
            @Query("bookID") String bookID,
            @Query("status") String status
    );

    // send msg API

    @GET("index.php")
    Call<HelpModel> SendMSGAPI (

            @Query("view") String msg,
            @Query("userID") String userID,
            @Query("message") String message
    );

    // get message list API

    @GET("index.php")
    Call<ChatHelpModel> GetMSGListAPI (

            @Query("view") String msg,
            @Query("userID") String userID,
            @Query("pagecode") int page
    );
}
