package com.velmetro.jahana;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", e.g. 65,000 ms gives "1:05". Minutes are not wrapped into hours.
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
