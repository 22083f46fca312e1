package com.download.subtitles.subtitles.Utils;

import android.app.Application;

/**
 * The application: it holds the site object that the screen reads.
 */
public class OpenSubtitlesApp extends Application {

    public OpenSubtitlesSite site;

    @Override
    public void onCreate() {
        super.onCreate();
        site = new OpenSubtitlesSite();
    }
}
