/*
 * Wraps every request to the subtitle site. open builds a connection from a base address plus a
 * path, fetch reads the whole body into memory, and fetchText decodes that body as UTF-8. The
 * public methods build on these helpers to check that the site is up, read the language map, list
 * result rows and download a file. The base address is read again on each request, so a change to
 * the system property takes effect on the next call.
 */
package com.download.subtitles.subtitles.Utils;

import com.download.subtitles.subtitles.Helpers.ItemDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The subtitle site, reached over HTTP.
 */
public class OpenSubtitlesSite {

    /**
     * The site's address: the system property opensubtitles.url, else the real site.
     */
    static HttpURLConnection open(String path) throws IOException {
        String address = System.getProperty("opensubtitles.url", "https://www.opensubtitles.org");
        return (HttpURLConnection) new URL(address + path).openConnection();
    }

    static byte[] fetch(String path) throws IOException {
        HttpURLConnection connection = open(path);
        try {
            // For an error status such as 404, HttpURLConnection throws an IOException here, so
            // callers see a missing path as a failure rather than an empty body.
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            input.close();
            return output.toByteArray();
        } finally {
            // The finally releases the connection both when the read succeeds and when it throws.
            connection.disconnect();
        }
    }

    static String fetchText(String path) throws IOException {
        return new String(fetch(path), "UTF-8");
    }

    public boolean checkIfSiteUp() throws IOException {
        HttpURLConnection connection = open("/");
        try {
            // Any status other than 200 gives false; a failure to connect throws instead of
            // returning false.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Language names mapped to the codes that queries send.
     */
    public HashMap<String, String> getLanguages() throws IOException, JSONException {
        JSONObject json = new JSONObject(fetchText("/languages"));
        HashMap<String, String> languages = new HashMap<String, String>();
        // A JSON object's keys come in no set order and the HashMap keeps none, so a caller that
        // needs a sorted list must sort the keys itself.
        Iterator<String> names = json.keys();
        while (names.hasNext()) {
            String name = names.next();
            languages.put(name, json.getString(name));
        }
        return languages;
    }

    /**
     * One entry: the answer's type ("Movie" or "Series") mapped to its rows. "Episodes" fetches the
     * given episode link; any other itemName is a title id, searched in the given language.
     */
    public HashMap<String, List<ItemDetails>> getSubCategories(String itemName, String url, String languageCode)
            throws IOException, JSONException {
        // For example, itemName 101 with code eng requests
        // /en/search/sublanguageid-eng/idmovie-101, while Episodes uses url as the path after the
        // site address.
        String path = itemName.equals("Episodes") ? url
                : "/en/search/sublanguageid-" + languageCode + "/idmovie-" + itemName;
        JSONObject answer = new JSONObject(fetchText(path));
        JSONArray rows = answer.getJSONArray("rows");
        List<ItemDetails> items = new ArrayList<ItemDetails>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            items.add(new ItemDetails(row.optString("name"), row.optString("actualName"), row.optString("count"),
                    row.optString("type"), row.optString("numOfCds"), row.optString("downloadLink")));
        }
        HashMap<String, List<ItemDetails>> result = new HashMap<String, List<ItemDetails>>();
        // getString throws when the answer has no type, whereas missing row fields just become
        // empty strings.
        result.put(answer.getString("type"), items);
        return result;
    }

    public byte[] getFile(String url) throws IOException {
        return fetch(url);
    }
}
