package com.zalritec.android.model;

import java.util.ArrayList;
import java.util.List;

public class MedicinesModel {
    private String msgcode = "";
    private String message = "";
    private String bookID = "";
    private String bookNo = "";
    private List<PreList> preList = new ArrayList<>();

    public String getMsgcode() {
        return msgcode;
    }

    public String getMessage() {
        return message;
    }

    public String getBookID() {
        return bookID;
    }

    public String getBookNo() {
        return bookNo;
    }

    public List<PreList> getPreList() {
        return preList;
    }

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
