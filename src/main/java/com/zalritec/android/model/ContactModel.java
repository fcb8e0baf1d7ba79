/*
 * Holds contact details as a list of Contact records, alongside the inherited message code and
 * message. The list starts empty and is returned directly, not copied.
 */
package com.zalritec.android.model;

import java.util.ArrayList;
import java.util.List;

public class ContactModel extends HelpModel {
    private List<Contact> contact = new ArrayList<>();

    public List<Contact> getContact() {
        return contact;
    }

    /**
     * One contact record: three separate address lines, a website, an email and two phone-like
     * fields, phone and call, kept apart. All fields default to empty strings and are never parsed
     * here.
     */
    public static class Contact {
        private String addressLine1 = "";
        private String addressLine2 = "";
        private String addressLine3 = "";
        private String website = "";
        private String phone = "";
        private String email = "";
        private String call = "";

        public String getAddressLine1() {
            return addressLine1;
        }

        public String getAddressLine2() {
            return addressLine2;
        }

        public String getAddressLine3() {
            return addressLine3;
        }

        public String getWebsite() {
            return website;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public String getCall() {
            return call;
        }
    }
}
