/*
 * Sends a POST through the shared BaseHttpService instance after adding the last stored zipcode
 * and MLS number as headers, and maps the reply to a ResponseStatus.
 */
package com.aldevex.http;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LocationAwareHttpService {

    public ResponseStatus post(String url, Map<String, String> headers)
            throws IOException, AldeVexException {
        // attach the last known zipcode and MLS number as request headers
        SharedPreferences pref = BaseApplication.getPreferences();
        String zipcode = pref.getString("lastZipcode", "");
        String mls = pref.getString("lastMls", "");
        // A map passed in is changed in place, so the caller's map keeps both added headers and
        // loses any earlier values under those names. Empty strings are sent when nothing is
        // stored.
        if (headers == null) headers = new HashMap<>();
        headers.put("X-Current-Location", zipcode);
        headers.put("X-Last-Mlsnumber", mls);
        return BaseHttpService.getInstance().requestWithHeaders(url, headers, BaseHttpService.HttpMethod.POST, new ResponseStatusMapper());
    }
}
