/*
 * Holds the answer to a registration: the new user's id, name, email, phone, image, city and
 * gender as strings. It also carries the inherited message code and message.
 */
package com.zalritec.android.model;

public class RegisterModel extends HelpModel {
    private String userID = "";
    private String name = "";
    private String email = "";
    private String phone = "";
    private String image = "";
    private String city = "";
    private String gender = "";

    public String getUserID() {
        return userID;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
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
}
