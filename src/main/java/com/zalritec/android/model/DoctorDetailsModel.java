/*
 * Holds a doctor's details answer: a list of DrDetail records and a list of TimeSlotList days,
 * each day holding its TimeList slots. Only the slot types implement Parcelable, so days and their
 * slots can travel through an Android Parcel, for example inside an Intent or Bundle, while
 * DrDetail cannot. A TimeSlotList writes its day, then its date, then its slot list, and its
 * Parcel constructor reads them back in that same order. The slot list is rebuilt through
 * TimeList.CREATOR.
 */
package com.zalritec.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DoctorDetailsModel extends HelpModel {
    private List<DrDetail> drDetail = new ArrayList<>();
    private List<TimeSlotList> timeSlotList = new ArrayList<>();

    public List<DrDetail> getDrDetail() {
        return drDetail;
    }

    public List<TimeSlotList> getTimeSlotList() {
        return timeSlotList;
    }

    /**
     * A plain record that is not Parcelable. Fees, experience and the two button fields are
     * strings, with no parsing or formatting here.
     */
    public static class DrDetail {
        private String doctorID = "";
        private String name = "";
        private String qualification = "";
        private String experience = "";
        private String specialist = "";
        private String consultingFees = "";
        private String btn1 = "";
        private String btn2 = "";
        private String image = "";
        private String share_msg = "";

        public String getDoctorID() {
            return doctorID;
        }

        public String getName() {
            return name;
        }

        public String getQualification() {
            return qualification;
        }

        public String getExperience() {
            return experience;
        }

        public String getSpecialist() {
            return specialist;
        }

        public String getConsultingFees() {
            return consultingFees;
        }

        public String getBtn1() {
            return btn1;
        }

        public String getBtn2() {
            return btn2;
        }

        public String getImage() {
            return image;
        }

        public String getShare_msg() {
            return share_msg;
        }
    }

    public static class TimeSlotList implements Parcelable {
        private String day = "";
        private String date = "";
        private ArrayList<TimeList> timeList = new ArrayList<>();

        public TimeSlotList() {
        }

        /**
         * Must read in exactly the order writeToParcel writes (day, date, slot list). Changing one
         * order without the other would swap or corrupt the values.
         */
        protected TimeSlotList(Parcel in) {
            day = in.readString();
            date = in.readString();
            // createTypedArrayList is the counterpart of writeTypedList below and builds each slot
            // with TimeList.CREATOR. If a null list was written, null comes back here, not an
            // empty list.
            timeList = in.createTypedArrayList(TimeList.CREATOR);
        }

        /**
         * The Android framework looks up this static field by name to rebuild TimeSlotList objects
         * and arrays from a Parcel. It must stay public, static and named CREATOR.
         */
        public static final Creator<TimeSlotList> CREATOR = new Creator<TimeSlotList>() {
            @Override
            public TimeSlotList createFromParcel(Parcel in) {
                return new TimeSlotList(in);
            }

            @Override
            public TimeSlotList[] newArray(int size) {
                return new TimeSlotList[size];
            }
        };

        public String getDay() {
            return day;
        }

        public String getDate() {
            return date;
        }

        /**
         * Returns the field itself, so a caller's changes show up in this object and in what
         * writeToParcel later writes.
         */
        public ArrayList<TimeList> getTimeList() {
            return timeList;
        }

        @Override
        public int describeContents() {
            // 0 means the contents hold no special objects such as file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(day);
            dest.writeString(date);
            // Writes each TimeList through its own writeToParcel, prefixed by the list size. The
            // Parcel constructor relies on this format.
            dest.writeTypedList(timeList);
        }
    }

    public static class TimeList implements Parcelable {
        private String time = "";
        private String available = "";

        public TimeList() {
        }

        /**
         * Reads time, then available, matching the write order in writeToParcel.
         */
        protected TimeList(Parcel in) {
            time = in.readString();
            available = in.readString();
        }

        /**
         * Also used by TimeSlotList's Parcel constructor to rebuild a day's slot list.
         */
        public static final Creator<TimeList> CREATOR = new Creator<TimeList>() {
            @Override
            public TimeList createFromParcel(Parcel in) {
                return new TimeList(in);
            }

            @Override
            public TimeList[] newArray(int size) {
                return new TimeList[size];
            }
        };

        public String getTime() {
            return time;
        }

        public String getAvailable() {
            // available is a string, so any check on it is a string comparison made by the caller.
            return available;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(time);
            dest.writeString(available);
        }
    }
}
