/*
 * Extracts the file entries of a zip on disk into a folder, naming each output prefix plus the
 * entry's stored name, and returns the absolute paths written, in entry order. The three settings
 * are fixed at construction; unzip can be called again and overwrites the same files.
 */
package com.download.subtitles.subtitles.Utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip into a folder, each entry as prefix + entry name.
 */
public class Decompress {

    private final String zipFile;
    private final String location;
    private final String prefix;

    public Decompress(String zipFile, String location, String prefix) {
        this.zipFile = zipFile;
        this.location = location;
        this.prefix = prefix;
    }

    /**
     * Returns the paths of the files written; a failure is logged and ends the unpacking.
     */
    public ArrayList<String> unzip() {
        ArrayList<String> paths = new ArrayList<String>();
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Folder entries are skipped rather than created, so an entry such as a/b.srt
                // needs folder a to exist already, or opening its output throws and ends the loop.
                if (entry.isDirectory()) {
                    continue;
                }
                File file = new File(location, prefix + entry.getName());
                try (FileOutputStream output = new FileOutputStream(file)) {
                    int length;
                    // read returns -1 at the end of the current entry, not of the whole zip, so
                    // this loop copies exactly one file.
                    while ((length = zip.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                    }
                }
                paths.add(file.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.e("Decompress", "unzip failed", e);
        }
        return paths;
    }
}
