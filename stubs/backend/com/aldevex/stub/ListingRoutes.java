package com.aldevex.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listing-details routes: a listing's Walk Score (WalkScoreWidget's url) and its boundary polygons
 * (MapDirectionsWidget's boundaries_url, read by BoundaryLoaderTask), looked up by listing id in
 * stubs/data/walkscores.json and stubs/data/boundaries.json.
 */
final class ListingRoutes {

    private ListingRoutes() { }

    static void register(StubBackend b) {
        b.route("GET", "/walkscore/{id}", request -> {
            JSONObject score = b.store().object("walkscores").optJSONObject(request.param("id"));
            return score != null ? StubBackend.Reply.json(score) : StubBackend.Reply.status(404, "No walk score");
        });
        b.route("GET", "/boundaries/{id}", request -> {
            JSONArray polygons = b.store().object("boundaries").optJSONArray(request.param("id"));
            return polygons != null ? StubBackend.Reply.json(polygons) : StubBackend.Reply.status(404, "No boundaries");
        });
    }
}
