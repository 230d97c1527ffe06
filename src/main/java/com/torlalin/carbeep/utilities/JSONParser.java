package com.torlalin.carbeep.utilities;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fetches a page of the backend over HTTP GET.
 */
public class JSONParser {
    private static final String tag = "JSONParser";

    public JSONParser() {
    }

    /**
     * Returns the page's reply parsed as a JSON object, or null when the
     * request or the parsing fails.
     */
    public JSONObject getJSONFromUrl(String url, Object params) {
        try {
            return new JSONObject(getStringFromUrl(url));
        } catch (Exception e) {
            Logcat.e(tag, "getJSONFromUrl Error : " + e.toString());
        }
        return null;
    }

    /**
     * Returns the body of the page, or null when the request fails.
     */
    public String getStringFromUrl(String url) {
        try {
            HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            Logcat.e(tag, "getStringFromUrl Error : " + e.toString());
        }
        return null;
    }
}
