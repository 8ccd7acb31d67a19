package com.aldevex.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The backend's in-memory data. A collection named "x" is seeded from stubs/data/x.json the first
 * time it is used after a reset; handlers read and change it in place.
 */
public final class Store {

    private final Map<String, Object> data = new HashMap<>();

    synchronized void reset() {
        data.clear();
    }

    /** The JSON array collection {name}. */
    public synchronized JSONArray list(String name) {
        return (JSONArray) data.computeIfAbsent(name, n -> {
            String text = file(n + ".json");
            try {
                return text == null ? new JSONArray() : new JSONArray(text);
            } catch (Exception e) {
                throw new IllegalStateException("Bad data file " + n + ".json", e);
            }
        });
    }

    /** The JSON object collection {name}. */
    public synchronized JSONObject object(String name) {
        return (JSONObject) data.computeIfAbsent(name, n -> {
            String text = file(n + ".json");
            try {
                return text == null ? new JSONObject() : new JSONObject(text);
            } catch (Exception e) {
                throw new IllegalStateException("Bad data file " + n + ".json", e);
            }
        });
    }

    /** The first item of list {name} whose {key} equals value, or null. */
    public synchronized JSONObject find(String name, String key, String value) {
        JSONArray list = list(name);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && value != null && value.equals(item.optString(key, null))) {
                return item;
            }
        }
        return null;
    }

    /** Appends an item to list {name}. */
    public synchronized void add(String name, JSONObject item) {
        list(name).put(item);
    }

    /** A data file as text (stubs/data/{path}), or null when there is none. */
    public String file(String path) {
        byte[] bytes = bytes(path);
        return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    /** A data file's bytes (stubs/data/{path}), or null when there is none. */
    public byte[] bytes(String path) {
        File file = new File(dataDir(), path);
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File dataDir() {
        String dir = System.getProperty("stub.data.dir");
        return dir != null ? new File(dir) : new File(System.getProperty("user.dir"), "stubs/data");
    }
}
