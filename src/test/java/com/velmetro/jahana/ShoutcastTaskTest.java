/*
 * Checks ShoutcastTask against a local HTTP server that answers only /7.html with a chosen page.
 * The task is handed a /stream URL on that server and reports through two callbacks: done gets its
 * final result, and the Listener gets either the parsed info or an error URL and code. run() waits
 * up to 10 s for done while idling the main looper. Tests cover a parsed page, a port with nothing
 * listening (-1) and a page without the expected numbers (-3); both failures give the shared
 * ShoutcastInfo.empty().
 */
package com.velmetro.jahana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastTaskTest {
    private HttpServer server;
    private ShoutcastInfo done;
    private ShoutcastInfo heard;
    private String errorUrl;
    private int errorCode;

    /**
     * Binds to port 0 so the system picks a free port, and returns a URL on that port.
     */
    private String serve(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", e -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            e.sendResponseHeaders(200, body.length);
            e.getResponseBody().write(body);
            e.close();
        });
        server.start();
        // The server answers /7.html only, so any parsed values come from a request the task makes
        // for that page and not for /stream.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stop() {
        // The unreachable-server test starts no server, so server can be null here.
        if (server != null)
            server.stop(0);
    }

    private void run(String uri) throws Exception {
        // The completion callback sets done and onInfo sets heard; statusPageIsParsed expects both
        // to hold the same object.
        new ShoutcastTask((html, info) -> done = info, new ShoutcastTask.Listener() {
            public void onInfo(ShoutcastInfo info) {
                heard = info;
            }

            public void onError(String url, int code) {
                errorUrl = url;
                errorCode = code;
            }
        }).execute(uri);
        for (long end = System.currentTimeMillis() + 10000; done == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void statusPageIsParsed() throws Exception {
        // Read in order: 3 current listeners, 1 online, 10 peak, 100 max, 2 unique, 128 bitrate,
        // and the rest as the title.
        run(serve("<html><body>3,1,10,100,2,128,Artist - Song, live</body></html>"));
        assertSame(done, heard);
        assertEquals(3, done.currentListeners);
        assertEquals(1, done.online);
        assertEquals(10, done.peakListeners);
        assertEquals(100, done.maxListeners);
        assertEquals(2, done.uniqueListeners);
        assertEquals(128, done.bitrate);
        // The title keeps its own comma, so everything after the sixth comma is taken as one
        // field.
        assertEquals("Artist - Song, live", done.getStreamTitle());
    }

    @Test
    public void unreachableServerGivesMinusOne() throws Exception {
        int port;
        // Binding port 0 and closing the socket leaves a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        String uri = "http://127.0.0.1:" + port + "/stream";
        run(uri);
        assertSame(ShoutcastInfo.empty(), done);
        assertEquals(uri, errorUrl);
        // A failed connection is reported with code -1 and the URL the task was given.
        assertEquals(-1, errorCode);
    }

    @Test
    public void unreadablePageGivesMinusThree() throws Exception {
        String uri = serve("<html><body>Server is busy</body></html>");
        run(uri);
        assertSame(ShoutcastInfo.empty(), done);
        assertEquals(uri, errorUrl);
        // A page that does not hold the comma-separated fields gives code -3.
        assertEquals(-3, errorCode);
    }
}
