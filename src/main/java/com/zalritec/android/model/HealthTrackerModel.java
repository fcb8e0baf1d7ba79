/*
 * Holds a health record list for one booking: a bookID, a booking number and HealthList entries,
 * plus the inherited message code and message.
 */
package com.zalritec.android.model;

import java.util.ArrayList;
import java.util.List;

public class HealthTrackerModel extends HelpModel {
    private String bookID = "";
    private String bookNo = "";
    private List<HealthList> healthList = new ArrayList<>();

    public String getBookID() {
        return bookID;
    }

    public String getBookNo() {
        return bookNo;
    }

    public List<HealthList> getHealthList() {
        return healthList;
    }

    /**
     * One health record entry: an id, a title, a remark and an image reference, all plain strings
     * that default to empty.
     */
    public static class HealthList {
        private String HID = "";
        private String title = "";
        private String remark = "";
        private String image = "";

        public String getHID() {
            return HID;
        }

        public String getTitle() {
            return title;
        }

        public String getRemark() {
            return remark;
        }

        public String getImage() {
            return image;
        }
    }
}
