/*
 * Shows the track info dialog for one audio item using only its title and description. It removes
 * the progress dialog, opens the options menu and resets the controller timeout. It then clears
 * the artist, album, year and shoutcast fields before marking track info as showing and opening
 * the dialog.
 */
package com.velmetro.jahana;

final class Audio569010ShowTrackInfoRunnable implements Runnable {
    final Audio569010 owner;
    final AudioItem item;

    Audio569010ShowTrackInfoRunnable(Audio569010 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio569010.DIALOG_GET_TRACK_INFO);
        owner.openOptionsMenu();
        owner.resetRemoveControllerTimeout();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.initTrackInfoOptions();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio569010.DIALOG_TRACK_INFO);
    }
}
