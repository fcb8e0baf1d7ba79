/*
 * Holds prebuilt endpoint URL prefixes. Each one ends with a query parameter name and "=", so
 * callers only append the value.
 */
package com.zalritec.android.util;

public final class AppConstant {

    private static final String API_URL = "http://www.clinic-portal.example/mapp/";
    private static final String API_HOME = "index.php?view=";

    /**
     * Appending "3", for example, gives index.php?view=package&pagecode=3 under the API host.
     */
    public static final String API_PACKAGE = AppConstant.API_URL + AppConstant.API_HOME + "package"+ "&pagecode=";
    public static final String API_BUY_PACKAGE = AppConstant.API_URL + AppConstant.API_HOME + "package_order"+ "&userID=";
}
