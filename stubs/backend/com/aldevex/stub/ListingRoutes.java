package com.aldevex.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listing-details routes: a listing's Walk Score (WalkScoreWidget's url), its boundary polygons
 * (MapDirectionsWidget's boundaries_url, read by BoundaryLoaderTask) and the amenities near it by
 * category (its amenities_url, read by ListingDetailsMapActivity), looked up by listing id in
 * stubs/data/walkscores.json, boundaries.json and amenities.json.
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
        b.route("GET", "/amenities/{id}", request -> {
            JSONObject amenities = b.store().object("amenities").optJSONObject(request.param("id"));
            return amenities != null ? StubBackend.Reply.json(amenities) : StubBackend.Reply.status(404, "No amenities");
        });
    }
}
