package com.aldevex.search

import com.aldevex.apis.MraKeyValue

/** What a region search found: the region's boundary, as polygons and as GeoJSON, and its query items. */
class SearchResult(
    var mapPolygonRegions: MutableList<CoordinateRegion>? = null,
    var geoJson: String? = null,
    var regionQueryItems: List<MraKeyValue>? = null
)
