/*
 * Holds a track's artist, album and year as plain strings.
 */
package com.velmetro.jahana;

final class TrackInfo {
    String artist;
    String album;
    String year;
}
