/*
 * Plain holder of public fields: file is the URI that a tap fetches metadata for and a long press
 * downloads; title labels the grid cell.
 */
package com.valmeria.playday;

/**
 * One track of a playlist: the URL of its audio file, its title and description, and its type
 * (such as "music" or "podcast").
 */
public class AudioItem {

    public String file;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
