/*
 * Sends requests to a Wialon server's "/wialon/ajax.html" endpoint and hands back the parsed JSON
 * reply. buildParams assembles the svc, sid and params fields, and postForm URL-encodes that map
 * as the POST body. postBatch instead sends a pre-encoded string behind a fixed "svc=core/batch"
 * prefix. Both post methods run on a new thread and return at once, so callbacks run on that
 * worker thread, not the caller's.
 */
package com.jalberix.wiatag.util;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WialonApi {

    /**
     * Leaves out sid and params when they are null, so every value in the map is non-null, which
     * encodeParams relies on.
     */
    public static Map<String, String> buildParams(String svc, String sid, Object params) {
        Map<String, String> result = new HashMap<>();
        result.put("svc", svc);
        if (sid != null) {
            result.put("sid", sid);
        }
        if (params != null) {
            // The object is sent as its toString text; a JSONObject or JSONArray becomes its JSON
            // source.
            result.put("params", params.toString());
        }

        return result;
    }

    /**
     * On HTTP 200, parses the body as an object or array depending on the callback's subclass; any
     * other status or any exception reaches onFailure.
     */
    public static void postForm(final String url, final Map<String, String> params, final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    URL serverUrl = new URL(url + "/wialon/ajax.html");
                    HttpURLConnection con = (HttpURLConnection) serverUrl.openConnection();
                    // Both limits are in milliseconds, so a stalled connect or read fails after 10
                    // seconds and reaches onFailure.
                    con.setReadTimeout(10000);
                    con.setConnectTimeout(10000);
                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);

                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(encodeParams(params));
                    writer.flush();
                    writer.close();
                    os.close();

                    con.connect();
                    con.getResponseCode(); // the request goes out only when its response is read
                    if (callback != null) {
                        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            byte[] streamBuffer = AppUtils.readAllBytes(con.getInputStream());
                            // Decodes with the platform default charset, although the request body
                            // was written as UTF-8.
                            String result = new String(streamBuffer);
                            // The subclass decides how the body is parsed; a callback of neither
                            // subclass gets no call at all on a 200.
                            if (callback instanceof JsonObjectCallback) {
                                JSONObject json = new JSONObject(result);
                                // A JSONException from parsing or from onSuccess itself falls to
                                // the catch below, so onSuccess may have run before onFailure is
                                // called.
                                callback.onSuccess(json);
                            } else if (callback instanceof JsonArrayCallback) {
                                JSONArray json = new JSONArray(result);
                                callback.onSuccess(json);
                            }
                            return;
                        }
                        callback.onFailure();
                    }
                } catch (Exception e) {
                    // A null callback makes the request fire-and-forget, with errors silently
                    // dropped.
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        }).start();
    }

    /**
     * Joins pairs with "&" in HashMap iteration order, which is unspecified; an empty map yields
     * an empty string.
     */
    private static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            // Example: key "svc" with value "core/search_item" becomes "svc=core%2Fsearch_item".
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * params must already be URL-encoded "key=value" pairs, since they are inserted verbatim after
     * the svc field.
     */
    public static void postBatch(final String url, final String params, final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Example: params "sid=abc" gives the body "svc=core/batch&sid=abc".
                    final String body = String.format("svc=core/batch&%s", params);
                    URL serverUrl = new URL(url + "/wialon/ajax.html");
                    HttpURLConnection con = (HttpURLConnection) serverUrl.openConnection();
                    con.setReadTimeout(10000);
                    con.setConnectTimeout(10000);
                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);

                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(body);
                    writer.flush();
                    writer.close();
                    os.close();

                    con.connect();
                    if (callback != null) {
                        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            byte[] streamBuffer = AppUtils.readAllBytes(con.getInputStream());
                            String result = new String(streamBuffer);
                            if (callback instanceof JsonObjectCallback) {
                                JSONObject json = new JSONObject(result);
                                callback.onSuccess(json);
                            } else if (callback instanceof JsonArrayCallback) {
                                JSONArray json = new JSONArray(result);
                                callback.onSuccess(json);
                            }
                            return;
                        }
                        callback.onFailure();
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        }).start();
    }

    /**
     * Extending this class makes the post methods parse the reply as a JSON object.
     */
    public static abstract class JsonObjectCallback implements ResponseCallback<JSONObject> {
    }

    /**
     * Extending this class makes the post methods parse the reply as a JSON array.
     */
    public static abstract class JsonArrayCallback implements ResponseCallback<JSONArray> {
    }


    public interface ResponseCallback<T> {

        void onSuccess(T res) throws JSONException;

        void onFailure();
    }
}
