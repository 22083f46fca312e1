package com.download.subtitles.subtitles.Helpers;

/**
 * A title that the site suggests for the typed text: its id and its name.
 */
public class SuggestGetSet {

    private final String id;
    private final String name;

    public SuggestGetSet(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
