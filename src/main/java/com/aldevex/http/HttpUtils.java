/*
 * Static helpers used by the HTTP services: building URL-encoded query strings, turning streams
 * into text or a re-readable in-memory copy, putting together the device and app headers sent with
 * requests, and matching a URL's host against a fixed list of host patterns. The methods keep no
 * state between calls, and buildHeaders reads the AppConfig singleton and the given preferences on
 * each call.
 */
package com.aldevex.http;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import logging.Logger;
import config.AppConfig;

public class HttpUtils {
    /**
     * Appends one key=value pair in form encoding and adds '&' only when the builder already has
     * content. For example, an empty builder given q and "a b" becomes "q=a+b", and a later page=2
     * makes it "q=a+b&page=2". If encoding fails, the pair is logged and nothing is appended.
     */
    protected static void appendParam (StringBuilder builder, String key, String value)
    {
        try {
            String encodedKey = URLEncoder.encode(key, "UTF-8");
            String encodedValue = URLEncoder.encode(value, "UTF-8");

            if (builder.length() > 0) {
                builder.append('&');
            }

            builder.append(encodedKey).append('=').append(encodedValue);
        } catch (UnsupportedEncodingException e) {
            Logger.d("Unsupported encoding type for URL parameter: " + key + "=" + value);
        }
    }

    /**
     * Joins every line with its line breaks removed, so "a\nb" gives "ab". Bytes are decoded with
     * the platform default charset. If a read fails, the text gathered so far is returned. Closing
     * the reader also closes the given stream.
     */
    public static String readStream (InputStream inputStream)
    {
        StringBuilder total = new StringBuilder();

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;

            while((line = reader.readLine()) != null) {
                total.append(line);
            }

        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return total.toString();
    }

    /**
     * Reads the whole input into memory and returns a new stream over that copy, so the bytes can
     * be read again apart from the source, which is left open.
     */
    public static InputStream copyStream (InputStream input) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] buff = new byte[1024];

        int read;

        while ((read = input.read(buff)) > -1) {
            output.write(buff, 0, read);
        }

        output.flush();

        return new ByteArrayInputStream(output.toByteArray());
    }

    public static Map<String, String> buildHeaders (SharedPreferences pref) {
        AppConfig cfg = AppConfig.getInstance();

        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", cfg.getString("mraUserAgent"));
        headers.put("X-Device-Model", android.os.Build.MODEL);
        headers.put("X-Device-Type", BaseApplication.isTablet() ? "tablet" : "phone");
        headers.put("X-Device-Version", android.os.Build.VERSION.RELEASE);
        // An empty string is sent when no device id is stored.
        headers.put("X-Udid", pref.getString("deviceId", ""));
        headers.put("X-App-Name", cfg.getAppName());
        // Written as the version name followed by the version code in parentheses.
        headers.put("X-App-Version", BaseApplication.getVersionName() + " (" + BaseApplication.getVersionCode() + ")");
        headers.put("X-App-Theme", cfg.getAppTheme());
        return headers;
    }

    public static boolean isTrustedServer(String url) {
        boolean isTrustedUrl = false;
        try {
            final String TRUSTED_ENDPOINTS =
                "(^([.a-zA-Z0-9-]+\\.)?estateportal\\.example$)|"
                    + "(^([.a-zA-Z0-9-]+\\.)?propertyfinder\\.example$)|"
                    + "(192\\.168\\.88\\.86$)|"
                    + "(10\\.0\\.2\\.2$)|"
                    + "(^([.a-zA-Z0-9-]+\\.)?localhost$)";

            URI uri = new URI(url);
            // If the URI has no host, getHost() returns null and matches throws, which the catch
            // turns into false. Malformed URLs also end up false.
            isTrustedUrl = uri.getHost().matches(TRUSTED_ENDPOINTS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log("isTrustedServer? " + isTrustedUrl);
        return isTrustedUrl;
    }

}
