package com.velmetro.jahana;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page (/7.html) of the stream it is executed with. The page body is one
 * line: current listeners, stream status (1 online, 0 offline), peak listeners, max listeners,
 * unique listeners, bitrate, song title (which may itself hold commas).
 */
final class ShoutcastTask extends TrackInfoTask<String, ShoutcastInfo> {
    interface Listener {
        void onInfo(ShoutcastInfo info);

        /**
         * url is the stream's uri. -1: the server could not be reached or answered with an error
         * status; -3: the page could not be read or parsed.
         */
        void onError(String url, int errorCode);
    }

    private final ShoutcastCallback callback;
    private final Listener listener;
    private String url;
    private String html;
    private int errorCode;

    ShoutcastTask(ShoutcastCallback callback) {
        this(callback, null);
    }

    ShoutcastTask(ShoutcastCallback callback, Listener listener) {
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        url = uris[0];
        HttpURLConnection connection;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers send the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() >= 400) {
                connection.disconnect();
                errorCode = -1;
                return ShoutcastInfo.empty();
            }
        } catch (IOException e) {
            errorCode = -1;
            return ShoutcastInfo.empty();
        }
        try {
            html = read(connection.getInputStream());
            return parse(html);
        } catch (IOException | NumberFormatException e) {
            errorCode = -3;
            return ShoutcastInfo.empty();
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (listener != null) {
            if (info == ShoutcastInfo.empty())
                listener.onError(url, errorCode);
            else
                listener.onInfo(info);
        }
        callback.done(html, info);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    // Takes the text between <body> and </body> when the page has them, e.g.
    // "<html><body>3,1,10,100,2,128,Artist - Song, live</body></html>".
    private static ShoutcastInfo parse(String html) throws IOException {
        String[] values = html.replaceAll("(?is).*<body>|</body>.*", "").trim().split(",", 7);
        if (values.length < 7)
            throw new IOException("Not a Shoutcast status page");
        return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
    }
}
