/*
 * Takes the result of a track info lookup for one audio item and fills the owner's track info
 * fields before showing the track info dialog. Title and description always come from the item.
 * The shoutcast field is always cleared, and artist, album and year come from the result when one
 * is given.
 */
package com.velmetro.jahana;

final class Audio569010TrackInfoListener implements TrackInfoCallback {
    final Audio569010 owner;
    final AudioItem item;

    Audio569010TrackInfoListener(Audio569010 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the track info dialog is shown at the end.
        owner.removeDialog(Audio569010.DIALOG_GET_TRACK_INFO);
        owner.openOptionsMenu();
        owner.trackInfoTitle = this.item.title;
        // A null result is treated as a lookup with no data rather than as an error: the dialog
        // still opens, with artist, album and year empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.initTrackInfoOptions();
        owner.showingTrackInfo = true;
        owner.resetRemoveControllerTimeout();
        owner.showDialog(Audio569010.DIALOG_TRACK_INFO);
    }
}
