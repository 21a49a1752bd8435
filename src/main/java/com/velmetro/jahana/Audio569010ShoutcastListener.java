/*
 * Passes stream metadata results for one audio item to the owning Audio569010. Info goes to
 * showTrackInfo. Error codes -3 and -1 store the failing URL in lastBadHtml, and all other codes
 * are ignored.
 */
package com.velmetro.jahana;

final class Audio569010ShoutcastListener implements ShoutcastTask.Listener {
    final Audio569010 owner;
    final AudioItem item;

    Audio569010ShoutcastListener(Audio569010 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1: {
                owner.lastBadHtml = url;
                break;
            }
            default: {
            }
        }
    }
}
