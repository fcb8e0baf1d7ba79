/*
 * Holds a health tracker answer: a bookID and a list of DateList rows, each with an id, a date, a
 * display string and a status. The message code and message are inherited from HelpModel.
 */
package com.zalritec.android.model;

import java.util.ArrayList;
import java.util.List;

public class HealthTrackerDetailsModel extends HelpModel {
    private String bookID = "";
    private List<DateList> dateList = new ArrayList<>();

    public String getBookID() {
        return bookID;
    }

    public List<DateList> getDateList() {
        return dateList;
    }

    public static class DateList {
        private String HID = "";
        private String date = "";
        private String display = "";
        private String status = "";

        public String getHID() {
            return HID;
        }

        public String getDate() {
            return date;
        }

        public String getDisplay() {
            return display;
        }

        public String getStatus() {
            return status;
        }

        /**
         * The only setter in this file, so status is the one row field that can change after the
         * row is filled.
         */
        public void setStatus(String status) {
            this.status = status;
        }
    }
}
