package com.jalberix.wiatag.core.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonHelpers {
    /** Types of the "t" field, the same codes as SettingsWriter's parameter tags. */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_BINARY = 2;
    public static final int TYPE_INT = 3;

    /**
     * Builds a parameter array of {"t": type, "n": name, "v": value} objects, starting empty or
     * from the given JSON text (null or unparsable text starts empty).
     */
    public static class JsonArrayBuilder {
        private final JSONArray array;

        public JsonArrayBuilder() {
            this(null);
        }

        public JsonArrayBuilder(String json) {
            JSONArray parsed;
            try {
                parsed = json == null ? new JSONArray() : new JSONArray(json);
            } catch (JSONException e) {
                parsed = new JSONArray();
            }
            array = parsed;
        }

        public JsonArrayBuilder addString(String name, String value) {
            return add(TYPE_TEXT, name, value);
        }

        public JsonArrayBuilder addInt(String name, int value) {
            return add(TYPE_INT, name, value);
        }

        public JsonArrayBuilder addEncodedString(String name, String encoded) {
            return add(TYPE_BINARY, name, encoded);
        }

        public JsonArrayBuilder addAll(JSONArray items) {
            for (int i = 0; items != null && i < items.length(); i++) {
                array.put(items.opt(i));
            }
            return this;
        }

        public JSONArray getArray() {
            return array;
        }

        private JsonArrayBuilder add(int type, String name, Object value) {
            try {
                array.put(new JSONObject().put("t", type).put("n", name).put("v", value));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }
}
