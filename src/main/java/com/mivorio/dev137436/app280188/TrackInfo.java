/*
 * Carries three tag texts of a track, artist, album and year, all set together by the constructor.
 */
package com.mivorio.dev137436.app280188;

/**
 * Tags read from a track.
 */
final class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
