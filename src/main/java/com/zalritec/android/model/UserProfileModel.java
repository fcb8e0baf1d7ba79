/*
 * Holds a user profile answer as a list of UserDatum records, alongside the message code and
 * message inherited from HelpModel. UpdateProfileModel extends this class, so the answer to a
 * profile update is read through the same getters.
 */
package com.zalritec.android.model;

import java.util.ArrayList;
import java.util.List;

public class UserProfileModel extends HelpModel {
    /**
     * Empty by default. It is returned as the same instance, so the first record, if any, is read
     * with get(0) after checking the size.
     */
    private List<UserDatum> userData = new ArrayList<>();

    public List<UserDatum> getUserData() {
        return userData;
    }

    /**
     * One user record. Age, pincode and birth date are stored as strings, like every other field,
     * and nothing here parses or validates them.
     */
    public static class UserDatum {
        private String userID = "";
        private String name = "";
        private String phone = "";
        private String email = "";
        private String image = "";
        private String city = "";
        private String gender = "";
        private String address = "";
        private String age = "";
        private String pincode = "";
        private String bdate = "";

        public String getUserID() {
            return userID;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public String getImage() {
            return image;
        }

        public String getCity() {
            return city;
        }

        public String getGender() {
            return gender;
        }

        public String getAddress() {
            return address;
        }

        public String getAge() {
            return age;
        }

        public String getPincode() {
            return pincode;
        }

        public String getBdate() {
            return bdate;
        }
    }
}
