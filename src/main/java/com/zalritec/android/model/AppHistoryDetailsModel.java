/*
 * Holds appointment history: the message and msgcode getters inherited from HelpModel, plus a list
 * of BookingDatum records. Each record carries appointment and booking IDs, doctor ID, name,
 * specialty, phone and image, consult date and time, status, address, remark, and four pline
 * strings. Every field is a string that starts empty and has only a getter, and the list starts
 * empty.
 */
package com.zalritec.android.model;

import java.util.ArrayList;
import java.util.List;

public class AppHistoryDetailsModel extends HelpModel {
    private List<BookingDatum> bookingData = new ArrayList<>();

    public List<BookingDatum> getBookingData() {
        // Returns the list itself, not a copy, so a caller's changes show in the model.
        return bookingData;
    }

    public static class BookingDatum {
        private String appointmentID = "";
        private String bookID = "";
        private String doctorID = "";
        private String doctorName = "";
        private String doctor_speci = "";
        private String doctor_phone = "";
        private String doctorImage = "";
        /**
         * Date and time are separate strings with no parsing here, so callers get them in whatever
         * form they were stored.
         */
        private String consultDate = "";
        private String consultTime = "";
        private String status = "";
        private String address = "";
        private String remark = "";
        private String pline1 = "";
        private String pline2 = "";
        private String pline3 = "";
        private String pline4 = "";

        public String getAppointmentID() {
            return appointmentID;
        }

        public String getBookID() {
            return bookID;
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

        public String getDoctor_phone() {
            return doctor_phone;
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

        public String getAddress() {
            return address;
        }

        public String getRemark() {
            return remark;
        }

        public String getPline1() {
            return pline1;
        }

        public String getPline2() {
            return pline2;
        }

        public String getPline3() {
            return pline3;
        }

        public String getPline4() {
            return pline4;
        }
    }
}
