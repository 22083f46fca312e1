/*
 * Holds one result row as six strings fixed at construction and returned unchanged.
 * OpenSubtitlesSite.getSubCategories fills them from a JSON row, and its optString calls give an
 * empty string for any field the row lacks.
 */
package com.download.subtitles.subtitles.Helpers;

/**
 * One row of a result list: a subtitle of a film or an episode, or an episode of a series.
 */
public class ItemDetails {

    private final String name;
    private final String actualName;
    /**
     * Kept as text, as the answer gives it, so no number parsing happens here.
     */
    private final String count;
    private final String type;
    private final String numOfCds;
    private final String downloadLink;

    public ItemDetails(String name, String actualName, String count, String type, String numOfCds,
                       String downloadLink) {
        this.name = name;
        this.actualName = actualName;
        this.count = count;
        this.type = type;
        this.numOfCds = numOfCds;
        this.downloadLink = downloadLink;
    }

    public String getName() {
        return name;
    }

    public String getActualName() {
        return actualName;
    }

    public String getCount() {
        return count;
    }

    public String getType() {
        return type;
    }

    public String getNumOfCds() {
        return numOfCds;
    }

    public String getDownloadLink() {
        return downloadLink;
    }
}
