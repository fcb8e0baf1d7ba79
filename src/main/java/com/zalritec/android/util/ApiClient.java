/*
 * Creates one shared Retrofit instance on first use and returns the same instance on every later
 * call. The first getClient call builds an OkHttp builder with a logging interceptor set to NONE
 * and 20-minute connect and read timeouts. It then builds Retrofit on BASE_URL with Gson
 * conversion.
 */
package com.zalritec.android.util;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Retrofit requires a base URL that ends in "/", so relative paths such as "index.php" in
     * HEALTHApi resolve under the mapp/ directory. AppConstant.API_URL holds the same host and
     * path.
     */
    private static final String BASE_URL = "http://www.clinic-portal.example/mapp/";

    private static OkHttpClient.Builder client,clientCache;

    private static Retrofit retrofit,retrofit2_2;

    public static Retrofit getClient() {
        // The builder and the Retrofit instance are cached separately, so the builder's settings
        // reach only the one Retrofit built below. Changing them after that first build has no
        // effect.
        if (client == null) {
            client = new OkHttpClient.Builder();

            // request URLs carry passwords as query parameters, so they are not logged
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            client.addInterceptor(interceptor);
            // Each timeout applies to a single wait: establishing the connection, or waiting for
            // data while reading.
            client.connectTimeout(20, TimeUnit.MINUTES);
            client.readTimeout(20, TimeUnit.MINUTES);
        }
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return retrofit;
    }

    /**
     * Builds an interceptor whose output would go to Log.e under a fixed tag. Its level is NONE,
     * so it emits nothing unless the level is raised.
     */
    private static HttpLoggingInterceptor provideHttpLoggingInterceptor() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.e("zxczxc222",message);
            }
        });
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        return logging;
    }
}
