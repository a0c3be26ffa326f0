/*
 * Static helpers that read typed values from org.json objects, giving defaults instead of
 * exceptions for missing keys so the entity parsers can read optional fields in one call. Strings
 * default to null, numbers to 0, and objects and arrays to new empty ones. A private flag controls
 * logging of missing keys and is off here.
 */
package com.ralsatix.coach.entity;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParserBase implements Serializable {
    /**
     * When true, each missing key is logged at info level with TAG as the tag and the key as the
     * message.
     */
    private static boolean SHOW_JSON_PARAM_LOST = false;
    private static String TAG = "Object not contain key";

    public static String getString(JSONObject jsonobj, String key)
            throws JSONException {
        String result = null;
        // Passes when the key is missing or its value is not JSON null; a missing key then falls
        // to the log branch, so both cases return null.
        if (!jsonobj.has(key) || !jsonobj.isNull(key)) {
            if (jsonobj.has(key)) {
                result = jsonobj.getString(key);
            } else {
                if (SHOW_JSON_PARAM_LOST) {
                    Log.i(TAG, key);
                }
            }
        }
        return result;
    }

    public static String getStringNoneNull(JSONObject jsonobj, String key) throws JSONException {
        String result = getString(jsonobj, key);
        if (result == null) {
            result = "";
        }

        return result;
    }

    public static int getInt(JSONObject jsonobj, String key)
            throws JSONException {
        // No isNull check here, so a key mapped to JSON null throws JSONException rather than
        // returning 0.
        int result = 0;
        if (jsonobj.has(key)) {
            result = jsonobj.getInt(key);
        } else {
            if (SHOW_JSON_PARAM_LOST) {
                Log.i(TAG, key);
            }
        }
        return result;
    }

    public static long getLong(JSONObject jsonobj, String key)
            throws JSONException {
        long result = 0;
        if (!jsonobj.has(key) || !jsonobj.isNull(key)) {
            // The empty-string check comes first, so "" returns 0 instead of making getLong throw;
            // "42" or 42 give 42, while "abc" still throws JSONException.
            if (jsonobj.has(key) && jsonobj.getString(key).length() > 0) {
                result = jsonobj.getLong(key);
            } else {
                if (SHOW_JSON_PARAM_LOST) {
                    Log.i(TAG, key);
                }
            }
        }
        return result;
    }

    public static double getDouble(JSONObject jsonobj, String key)
            throws JSONException {
        double result = 0;
        if (!jsonobj.has(key) || !jsonobj.isNull(key)) {
            // Same rules as getLong: a missing key, JSON null or empty string gives 0.0.
            if (jsonobj.has(key) && jsonobj.getString(key).length() > 0) {
                result = jsonobj.getDouble(key);
            } else {
                if (SHOW_JSON_PARAM_LOST) {
                    Log.i(TAG, key);
                }
            }
        }
        return result;
    }

    public static JSONObject getJSONObject(JSONObject jsonobj, String key)
            throws JSONException {
        JSONObject result = null;
        // Never returns null: a missing key or a value that is not an object gives a new empty
        // JSONObject.
        if (jsonobj.has(key)
                && jsonobj.get(key) instanceof JSONObject) {
            result = jsonobj.getJSONObject(key);
        } else {
            if (SHOW_JSON_PARAM_LOST) {
                Log.i(TAG, key);
            }

            // A fresh object not attached to jsonobj, so writing to it does not change the source.
            result = new JSONObject();
        }
        return result;
    }

    public static JSONArray getJSONArray(JSONObject jsonobj, String key)
            throws JSONException {
        JSONArray result = null;
        if (jsonobj.has(key)
                && jsonobj.get(key) instanceof JSONArray) {
            result = jsonobj.getJSONArray(key);
        } else {
            if (SHOW_JSON_PARAM_LOST) {
                Log.i(TAG, key);
            }
            // Likewise a fresh empty array, so callers simply loop zero times.
            result = new JSONArray();
        }
        return result;
    }

    public static boolean isJSONObject(String data) throws JSONException {
        // Reads only the first value, so text after it is ignored; input that does not start with
        // valid JSON throws JSONException.
        Object json = new JSONTokener(data).nextValue();
        return json instanceof JSONObject;
    }

    public static boolean isJSONArray(String data) throws JSONException {
        Object json = new JSONTokener(data).nextValue();
        return json instanceof JSONArray;
    }
}
