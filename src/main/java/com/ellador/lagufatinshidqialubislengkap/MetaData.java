package com.ellador.lagufatinshidqialubislengkap;

/**
 * Tags read from an audio file. A tag the file does not carry is null.
 */
public class MetaData {

    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    public MetaData(final String title, final String artist, final String album, final String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
