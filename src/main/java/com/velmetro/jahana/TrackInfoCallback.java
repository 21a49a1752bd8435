/*
 * Receives the TrackInfo a lookup produces, through its single method.
 */
package com.velmetro.jahana;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
