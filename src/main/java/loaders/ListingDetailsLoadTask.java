/*
 * Fetches and parses a listing's details on AsyncTask's background thread and reports to a
 * callback on the main thread. A failure at any step, whether in the network read, the parsing or
 * a reply that is not a JSON object, is caught and kept in error. It is signalled by a null
 * result, which onPostExecute turns into onLoadError.
 */
package loaders;

import android.os.AsyncTask;

import com.aldevex.BaseApplication;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.search.HomeAnnotation;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Loads the details JSON of one listing from {base URL}/listing/details/{detailsId}. A cancelled
 * task reports nothing.
 */
public class ListingDetailsLoadTask extends AsyncTask<String, Void, JsonElement> {

    public interface ListingDetailsLoadCallback {
        void onLoadError(Exception ex);

        void onLoadSuccess(JsonElement data);
    }

    private final HomeAnnotation annotation;
    private final ListingDetailsLoadCallback callback;
    private Exception error;

    public ListingDetailsLoadTask(HomeAnnotation annotation, ListingDetailsLoadCallback callback) {
        this.annotation = annotation;
        this.callback = callback;
    }

    @Override
    protected JsonElement doInBackground(String... ids) {
        try {
            // Only the first argument of execute is used; calling execute with no id throws here
            // and is reported as a load error.
            String url = BaseApplication.getBaseUrl() + "/listing/details/" + ids[0];
            JsonElement data = JsonParser.parseString(HttpUtils.readStream(BaseHttpService.getInstance().openStream(url)));
            // The annotation serves only to name the listing in this message.
            if (!data.isJsonObject()) {
                throw new IllegalStateException("No details for listing " + annotation.getMlsNumber());
            }
            return data;
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(JsonElement data) {
        if (data != null) {
            callback.onLoadSuccess(data);
        } else {
            callback.onLoadError(error);
        }
    }
}
