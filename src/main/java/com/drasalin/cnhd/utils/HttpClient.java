/*
 * Reads a URL's response with HttpURLConnection's default GET method, buffering the stream in 4 KB
 * chunks and decoding it once at the end.
 */
package com.drasalin.cnhd.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {

    //GET请求，返回响应体，失败时返回null
    public static String doGet(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A status of 400 or above makes getInputStream throw IOException, so error responses
            // also end as null.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                // Decoding only after all bytes are gathered keeps a multi-byte character split
                // across two reads intact.
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
