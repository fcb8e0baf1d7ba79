/*
 * Holds a list of booking rows together with the message code and message inherited from
 * HelpModel. Each BookingList row keeps its booking, doctor, date, time and status data as plain
 * strings, so nothing here parses or checks them. getBookingList returns the field itself, so
 * callers read and may change the same list instance.
 */
package com.zalritec.android.model;

import java.util.ArrayList;
import java.util.List;

public class AppointmentHistoryModel extends HelpModel {
    /**
     * Starts as an empty list rather than null, so a caller can loop over it without a null check
     * while nothing has replaced it.
     */
    private List<BookingList> bookingList = new ArrayList<>();

    public List<BookingList> getBookingList() {
        return bookingList;
    }

    /**
     * One booking row. Every field is a string and defaults to an empty string, dates and times
     * included. cancel_button, re_schedule and feedback_button are kept as raw strings with no
     * interpretation in this class.
     */
    public static class BookingList {
        private String bookID = "";
        private String appointmentID = "";
        private String doctorID = "";
        private String doctorName = "";
        private String doctor_speci = "";
        private String doctorImage = "";
        private String consultDate = "";
        private String consultTime = "";
        private String status = "";
        private String cancel_button = "";
        private String re_schedule = "";
        private String feedback_button = "";

        public String getBookID() {
            return bookID;
        }

        public String getAppointmentID() {
            return appointmentID;
        }

        public String getDoctorID() {
            return doctorID;
        }

        public String getDoctorName() {
            return doctorName;
        }

        public String getDoctor_speci() {
            return doctor_speci;
        }

        public String getDoctorImage() {
            return doctorImage;
        }

        public String getConsultDate() {
            return consultDate;
        }

        public String getConsultTime() {
            return consultTime;
        }

        public String getStatus() {
            return status;
        }

        public String getCancel_button() {
            return cancel_button;
        }

        public String getRe_schedule() {
            return re_schedule;
        }

        public String getFeedback_button() {
            return feedback_button;
        }
    }
}
