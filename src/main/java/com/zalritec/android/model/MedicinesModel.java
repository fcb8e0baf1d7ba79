/*
 * Holds a prescription list for one booking: a bookID, a booking number and PreList rows, plus the
 * inherited message code and message.
 */
package com.zalritec.android.model;

import java.util.ArrayList;
import java.util.List;

public class MedicinesModel extends HelpModel {
    private String bookID = "";
    private String bookNo = "";
    private List<PreList> preList = new ArrayList<>();

    public String getBookID() {
        return bookID;
    }

    public String getBookNo() {
        return bookNo;
    }

    public List<PreList> getPreList() {
        return preList;
    }

    /**
     * One prescription row. day and status are strings, so any counting or state check happens in
     * the caller.
     */
    public static class PreList {
        private String title = "";
        private String day = "";
        private String status = "";

        public String getTitle() {
            return title;
        }

        public String getDay() {
            return day;
        }

        public String getStatus() {
            return status;
        }
    }
}
