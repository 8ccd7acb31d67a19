/*
 * Runs one region lookup as an AsyncTask. doInBackground builds the regions/search URL from the
 * item's type and title, reads the body and parses it. It returns either a SearchResult or the
 * exception it caught. onPostExecute picks the callback by the kind of that returned value and
 * then always calls onSearchFinished.
 */
package regionsearch

import android.net.Uri
import android.os.AsyncTask
import com.aldevex.BaseApplication
import com.aldevex.apis.ApiClient
import com.aldevex.apis.MraKeyValue
import com.aldevex.apis.MraSearchItem
import com.aldevex.http.BaseHttpService
import com.aldevex.http.exceptions.NotFoundException
import com.aldevex.search.Coordinate
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionPolygon
import com.aldevex.search.SearchResult
import logging.Logger
import org.json.JSONObject

/**
 * Looks up on the server the boundary of a search item (a city, zip, neighbourhood ...): its
 * polygons, its GeoJSON and the query items that select it. The callback runs on the main thread.
 */
class RegionSearch(private val item: MraSearchItem, private val callback: Callback) : AsyncTask<Void, Void, Any?>() {

    interface Callback {
        fun onSearchSuccess(result: SearchResult?)
        fun onSearchError(errorMessage: CharSequence)
        fun onSearchFinished()
    }

    @Deprecated("AsyncTask")
    override fun doInBackground(vararg params: Void?): Any? {
        return try {
            // Uri encodes both query values, and a null title is sent as an empty q.
            val url = Uri.parse(BaseApplication.baseUrl).buildUpon()
                .appendEncodedPath("regions/search")
                .appendQueryParameter("type", item.type.name)
                .appendQueryParameter("q", item.searchTitle.orEmpty())
                .build().toString()
            // Any failure here, including JSON that parse cannot read, becomes the returned
            // exception instead of a result.
            parse(JSONObject(ApiClient.readBody(BaseHttpService.getInstance().get(url))))
        } catch (e: Exception) {
            Logger.e(e, "Region search failed")
            e
        }
    }

    @Deprecated("AsyncTask")
    override fun onPostExecute(result: Any?) {
        // Checked before the general Exception branch so that a not-found reply gets its own
        // message.
        if (result is NotFoundException) {
            callback.onSearchError("No region found for ${item.searchTitle.orEmpty()}")
        } else if (result is Exception) {
            callback.onSearchError("The region search failed, please try again")
        } else {
            callback.onSearchSuccess(result as SearchResult?)
        }
        callback.onSearchFinished()
    }

    /** {"geo_json": "...", "polygons": [[[lat, lng], ...], ...], "query_items": [{"id", "value"}]} */
    private fun parse(json: JSONObject): SearchResult {
        // A missing "polygons" array gives null polygons, not an empty list. Each point's first
        // number is passed as the Coordinate's first argument.
        val polygons = json.optJSONArray("polygons")?.let { array ->
            (0 until array.length()).mapTo(mutableListOf<CoordinateRegion>()) { i ->
                val points = array.getJSONArray(i)
                CoordinateRegionPolygon(points.length()).apply {
                    for (j in 0 until points.length()) {
                        val point = points.getJSONArray(j)
                        addCoordinate(Coordinate(point.getDouble(0), point.getDouble(1)))
                    }
                }
            }
        }
        val queryItems = json.optJSONArray("query_items")?.let { array ->
            (0 until array.length()).map { i ->
                val entry = array.getJSONObject(i)
                // optString turns a missing id or value into an empty string.
                MraKeyValue(entry.optString("id"), entry.optString("value"))
            }
        }
        // A missing geo_json and an empty one both give null.
        return SearchResult(polygons, json.optString("geo_json").ifEmpty { null }, queryItems)
    }
}
