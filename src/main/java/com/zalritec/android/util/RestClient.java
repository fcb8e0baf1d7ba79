/*
 * Sends one HTTP request to a fixed URL and keeps the whole response body as a string. A caller
 * constructs it with the URL, calls Execute, then reads getResponse. Before the first successful
 * Execute, getResponse returns null. A failed Execute throws and leaves any earlier response in
 * place, because response is assigned only after the full body has been read.
 */
package com.zalritec.android.util;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RestClient {

    private String url;
    private String response;

    public RestClient(String url) {
        this.url = url;
    }

    public String getResponse() {
        return response;
    }

    public void Execute(RequestMethod method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The enum constant's name is used as the HTTP verb, so it must be one
            // HttpURLConnection accepts.
            connection.setRequestMethod(method.name());
            if (method == RequestMethod.POST) {
                // For POST, opening and at once closing the output stream sends the request with
                // an empty body. Nothing is written, so any parameters have to travel in the URL.
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            // getInputStream throws an IOException for error statuses of 400 and above, so such
            // answers end in an exception rather than a stored body. The body is decoded as UTF-8
            // whatever charset the server declares.
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                StringBuilder body = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                // Reads in 4096-character chunks until read returns -1 at the end of the stream,
                // appending only the count actually read each time.
                while ((count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }
                response = body.toString();
            } finally {
                reader.close();
            }
        } finally {
            // Runs even when connecting or reading throws, so the connection is always released.
            connection.disconnect();
        }
    }
}
