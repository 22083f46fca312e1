package com.download.subtitles.subtitles.Helpers;

/**
 * One entry of the language spinner: the language name that it shows.
 */
public class SpinnerHelper {

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
