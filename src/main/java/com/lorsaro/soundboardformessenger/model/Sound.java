package com.lorsaro.soundboardformessenger.model;

/**
 * A sound of the list: path is its file name in the sounds folder (or a raw resource id as
 * text), title the name shown in its row.
 */
public class Sound {

    private String path;
    private String title;

    public Sound(String path, String title) {
        this.path = path;
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }
}
