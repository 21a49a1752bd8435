package com.velmetro.jahana;

/**
 * The values of a Shoutcast server's status page (/7.html).
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    // 1 when the stream is up, 0 when it is down.
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * The one instance that stands for "no info"; callers compare by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
