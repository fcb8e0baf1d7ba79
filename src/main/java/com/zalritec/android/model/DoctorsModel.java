/*
 * Holds a doctor list answer: a header and a background value for the screen, plus a list of
 * DoctorList entries, alongside the inherited message code and message. The list is empty until
 * filled and is returned without copying.
 */
package com.zalritec.android.model;

import java.util.ArrayList;
import java.util.List;

public class DoctorsModel extends HelpModel {
    private String header = "";
    private String background = "";
    private List<DoctorList> doctorList = new ArrayList<>();

    public String getHeader() {
        return header;
    }

    public String getBackground() {
        return background;
    }

    public List<DoctorList> getDoctorList() {
        return doctorList;
    }

    /**
     * One doctor in the list: an id, name, speciality, qualification and an image reference. All
     * of them are strings that default to empty, and none is checked here.
     */
    public static class DoctorList {
        private String doctorID = "";
        private String name = "";
        private String specialist = "";
        private String qualification = "";
        private String image = "";

        public String getDoctorID() {
            return doctorID;
        }

        public String getName() {
            return name;
        }

        public String getSpecialist() {
            return specialist;
        }

        public String getQualification() {
            return qualification;
        }

        public String getImage() {
            return image;
        }
    }
}
