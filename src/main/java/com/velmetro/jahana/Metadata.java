package com.velmetro.jahana;

/**
 * Tags read from a media file. A value the file lacks is null.
 */
final class Metadata {
    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    Metadata(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
