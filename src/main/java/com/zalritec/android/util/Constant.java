/*
 * Holds plain string constants for user detail keys, a preferences name, an image key and an image
 * flag. The fields are public static, so any code can read them directly.
 */
package com.zalritec.android.util;

public class Constant {

    public static String USER_NAME = "userName";
    public static String USER_EMAIL = "userEmail";
    public static String USER_MOBILE = "userMobile";
    public static String USER_IMAGE = "userImage";
    public static String USER_CITY = "userCity";
    public static String USER_ID = "UserId";
    public static String USER_PREMIUM = "userPremium";
    public static String USER_GENDER = "userGender";

    /**
     * The value is only a name. Whatever code uses it as a preferences file name decides which
     * store it opens.
     */
    public static String PREFS_NAME = "IdealUserDetails";
    public static String PREFS_IMAGE = "image";

    public static String ShowImage = "show_image";
}
