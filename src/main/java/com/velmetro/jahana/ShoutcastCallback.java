package com.velmetro.jahana;

interface ShoutcastCallback {
    /**
     * html is the status page as read, null when none was read; info is then ShoutcastInfo.empty().
     */
    void done(String html, ShoutcastInfo info);
}
