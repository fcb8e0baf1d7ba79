package com.zalritec.android.model;

public class AppointmentConfirmModel {
    private String msgcode = "";
    private String message = "";
    private String appointmentID = "";
    private String amount = "";

    public String getMsgcode() {
        return msgcode;
    }

    public String getMessage() {
        return message;
    }

    public String getAppointmentID() {
        return appointmentID;
    }

    public String getAmount() {
        return amount;
    }
}
