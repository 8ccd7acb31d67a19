/*
 * Downloads and parses on AsyncTask's background thread, then returns the polygons to
 * onPostExecute on the main thread, which is the only place the callback is called. Only the first
 * URL passed to execute is used. doInBackground turns any exception into null, so a single bad
 * point drops every polygon.
 */
package boundaries;

import android.os.AsyncTask;

import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import logging.Logger;

/**
 * Downloads a listing's boundaries: a JSON array of polygons, each an array of {"lat","lon"}. On
 * a failure or a cancel the callback is not called.
 */
public class BoundaryLoaderTask extends AsyncTask<String, Void, ArrayList<CoordinateRegionPolygon>> {

    public interface Callback {
        void onBoundariesLoaded (ArrayList<CoordinateRegionPolygon> boundaries);
    }

    final Callback callback;

    public BoundaryLoaderTask (Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ArrayList<CoordinateRegionPolygon> doInBackground (String... urls) {
        try {
            // Throws if the body is not a JSON array, for example when it is an object; the catch
            // below turns that into null.
            JsonArray polygons = JsonParser.parseString(HttpUtils.readStream(BaseHttpService.getInstance().openStream(urls[0]))).getAsJsonArray();
            ArrayList<CoordinateRegionPolygon> boundaries = new ArrayList<>();
            for (JsonElement polygon : polygons) {
                JsonArray points = polygon.getAsJsonArray();
                CoordinateRegionPolygon boundary = new CoordinateRegionPolygon(points.size());
                for (JsonElement point : points) {
                    JsonObject coordinate = point.getAsJsonObject();
                    // A point without "lat" or "lon" makes get return null and this call throw,
                    // which ends the whole load.
                    boundary.addCoordinate(new Coordinate(coordinate.get("lat").getAsDouble(), coordinate.get("lon").getAsDouble()));
                }
                boundaries.add(boundary);
            }
            // An empty array gives an empty list, which is not null, so the callback still runs.
            return boundaries;
        } catch (Exception e) {
            Logger.e(e, "boundaries not loaded from " + urls[0]);
            return null;
        }
    }

    @Override
    protected void onPostExecute (ArrayList<CoordinateRegionPolygon> boundaries) {
        // Only a failure gives null, so the callback never receives null.
        if (boundaries != null)
            callback.onBoundariesLoaded(boundaries);
    }
}
