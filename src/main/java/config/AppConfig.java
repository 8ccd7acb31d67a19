/*
 * Loads brand settings into one string map: every named element of the packaged brand.xml first,
 * then files/brand-runtime.xml over it, so a later entry with the same name wins. getInstance
 * builds the single instance lazily under a lock, and reset drops it. The typed getters read the
 * map with fallbacks: an empty string, false, or a given default. getHeaders asks HttpUtils
 * whether a URL's server is trusted before handing out the standard headers.
 */
package config;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.http.HttpUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import logging.Logger;

/**
 * The brand settings: the packaged res/xml/brand.xml ({@code <string|bool|integer|item name=..>}
 * entries), with files/brand-runtime.xml merged over it when that file exists.
 */
public class AppConfig {

    private static final String RUNTIME_FILE = "brand-runtime";

    private static AppConfig instance;

    /**
     * Every value is stored as trimmed text; its type is decided only when a getter reads it.
     */
    private final Map<String, String> values = new HashMap<>();

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            AppConfig config = new AppConfig();
            BaseApplication app = BaseApplication.getInstance();
            // Loading finishes before instance is assigned, and the lock makes other callers wait,
            // so no caller sees a half-filled map.
            config.loadRuntimeValues(app, app.getResources(), RUNTIME_FILE);
            instance = config;
        }
        return instance;
    }

    /** Drops the loaded settings; the next getInstance reads them again (app start, restart). */
    public static synchronized void reset() {
        instance = null;
    }

    /** The value, or an empty string when the key is not set. */
    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public boolean isEnabled(String key) {
        // Only "true", in any case, is enabled; "1", "yes" or a missing key read as false.
        return "true".equalsIgnoreCase(values.get(key));
    }

    public double getDouble(String key, double defaultValue) {
        try {
            // A missing key passes null, which makes parseDouble throw NullPointerException; text
            // like "abc" throws NumberFormatException. Both return the default.
            return Double.parseDouble(values.get(key));
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getAppName() {
        return getString("mraAppName");
    }

    public String getAppTheme() {
        return getString("mraAppTheme");
    }

    public boolean isHideEnabled() {
        return isEnabled("mraEnableHide");
    }

    /** The standard request headers for a trusted server, none for any other. */
    public Map<String, String> getHeaders(String url) {
        if (HttpUtils.isTrustedServer(url)) {
            return HttpUtils.buildHeaders(BaseApplication.getPreferences());
        }
        // Each call returns a new, empty, mutable map.
        return new HashMap<>();
    }

    /** Sets one value over the loaded ones, as a merged brand file does. */
    public void put(String key, String value) {
        // The value is kept only in memory; the next loadRuntimeValues clears it.
        values.put(key, value);
    }

    /**
     * Reads the packaged settings and merges files/{fileName}.xml over them when it exists.
     */
    public void loadRuntimeValues(Context context, Resources resources, String fileName) {
        // Clearing first means a reload leaves nothing from the previous load.
        values.clear();
        try {
            // A failure is logged and loading goes on, keeping whatever entries were read before
            // the error.
            read(resources.getXml(R.xml.brand));
        } catch (Exception e) {
            Logger.e(e, "Error reading the packaged brand settings");
        }
        File file = new File(context.getFilesDir(), fileName + ".xml");
        // With no runtime file, only the packaged values apply.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                read(parser);
            } catch (Exception e) {
                Logger.e(e, "Error reading brand file " + file.getName());
            }
        }
    }

    private void read(XmlPullParser parser) throws Exception {
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Any start tag with a name attribute counts, whatever the tag is called; a root
            // element without a name is skipped.
            if (event == XmlPullParser.START_TAG && parser.getAttributeValue(null, "name") != null) {
                String name = parser.getAttributeValue(null, "name");
                // nextText reads the element's text and moves to its end tag. If the element has
                // child tags it throws, which ends this read; values read so far stay.
                values.put(name, parser.nextText().trim());
            }
        }
    }
}
