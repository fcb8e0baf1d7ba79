/*
 * Holds the answer to a booking confirmation: the appointment id and the amount, as strings, plus
 * the message code and message inherited from HelpModel.
 */
package com.zalritec.android.model;

public class AppointmentConfirmModel extends HelpModel {
    private String appointmentID = "";
    private String amount = "";

    public String getAppointmentID() {
        return appointmentID;
    }

    public String getAmount() {
        return amount;
    }
}
