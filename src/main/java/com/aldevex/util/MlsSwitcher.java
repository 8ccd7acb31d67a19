/*
 * Process-wide map from MLS id to Office. initialize empties it and then requests the offices over
 * HTTP; entries are added only through addOffice and read through getOffice, both synchronized on
 * the singleton.
 */
package com.aldevex.util;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.OfficeResponseMapper;
import com.aldevex.models.Office;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import config.AppConfig;

/** The agent's office in each MLS the brand can switch between. */
public class MlsSwitcher {

    private static MlsSwitcher instance;

    private final Map<Integer, Office> offices = new HashMap<>();

    /**
     * Created on first call; synchronized so concurrent first calls share one instance.
     */
    public static synchronized MlsSwitcher getInstance() {
        if (instance == null) {
            instance = new MlsSwitcher();
        }
        return instance;
    }

    /** Loads the offices from {base URL}/agent/offices/{short code}. */
    public static void initialize() throws IOException, AldeVexException {
        String url = BaseApplication.getBaseUrl() + "/agent/offices/" + AppConfig.getInstance().getString("mraCustomerShortCode");
        // Cleared before the request, so getOffice returns null for every id until offices are
        // added again, including after a failed request.
        getInstance().offices.clear();
        BaseHttpService.getInstance().requestWithParams(url, new HashMap<String, String>(), new OfficeResponseMapper());
    }

    public synchronized void addOffice(int mlsId, Office office) {
        offices.put(mlsId, office);
    }

    public synchronized Office getOffice(int mlsId) {
        return offices.get(mlsId);
    }
}
