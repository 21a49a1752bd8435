package com.velmetro.jahana;

import android.widget.Toast;

final class Audio569010TrackInfoErrorRunnable implements Runnable {
    final Audio569010 owner;

    Audio569010TrackInfoErrorRunnable(Audio569010 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Removes the progress dialog, then reports the failure with a long toast.
        owner.removeDialog(Audio569010.DIALOG_GET_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
