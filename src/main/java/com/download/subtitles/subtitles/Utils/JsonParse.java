/*
 * Sends the typed text, URL-encoded, with a language code to the site's suggest path through
 * OpenSubtitlesSite.fetchText. It expects a JSON array of objects carrying id and name, and turns
 * each one into a SuggestGetSet in the array's order.
 */
package com.download.subtitles.subtitles.Utils;

import com.download.subtitles.subtitles.Helpers.SuggestGetSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the site for the titles that match the typed text.
 */
public class JsonParse {

    public List<SuggestGetSet> getParseJsonWCF(String text, String languageCode) throws IOException, JSONException {
        JSONArray titles = new JSONArray(OpenSubtitlesSite.fetchText("/suggest?MovieName="
                + URLEncoder.encode(text, "UTF-8") + "&SubLanguageID=" + languageCode));
        List<SuggestGetSet> suggestions = new ArrayList<SuggestGetSet>();
        for (int i = 0; i < titles.length(); i++) {
            JSONObject title = titles.getJSONObject(i);
            // getString throws JSONException when an object lacks id or name, so one bad entry
            // fails the whole call.
            suggestions.add(new SuggestGetSet(title.getString("id"), title.getString("name")));
        }
        return suggestions;
    }
}
