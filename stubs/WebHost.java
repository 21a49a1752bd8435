// Stand-in for the web host of the shipped track URLs (http://localhost:8000/...), for local runs.
// Run: java stubs/WebHost.java [port]   (JDK only; serves on 127.0.0.1, default port 8000)
//   /track3.wav  a 2 s, 440 Hz sine tone it generates (audio/wav)
//   /stream      an endless live stream of silent MP3 frames (audio/mpeg), until the client leaves
//   /7.html      the Shoutcast status page of /stream: listeners,status,peak,max,unique,bitrate,title

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class WebHost {
    static final AtomicInteger listeners = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track3.wav", e -> send(e, "audio/wav", wav()));
        server.createContext("/7.html", e -> send(e, "text/html", ("<html><head><meta http-equiv=\"Pragma\""
                + " content=\"no-cache\"></head><body>" + listeners.get() + ",1," + peak.get() + ",32,"
                + listeners.get() + ",128,WebHost - Silence, live</body></html>").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/stream", WebHost::stream);
        server.start();
        System.out.println("WebHost serving on http://127.0.0.1:" + port + "/");
    }

    static void send(HttpExchange e, String type, byte[] body) throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(200, body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }

    // 16-bit mono PCM at 22050 Hz.
    static byte[] wav() {
        int rate = 22050, samples = rate * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
            b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        return b.array();
    }

    // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono: a 417-byte frame whose zeroed side info decodes to
    // silence. 38 frames last about one second.
    static void stream(HttpExchange e) throws IOException {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        for (int i = 0; i < 38; i++)
            second.write(frame);
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        e.getResponseHeaders().set("Content-Type", "audio/mpeg");
        try (OutputStream out = e.getResponseBody()) {
            e.sendResponseHeaders(200, 0);
            while (true) {
                out.write(second.toByteArray());
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            // The client disconnected.
        } finally {
            listeners.decrementAndGet();
            e.close();
        }
    }
}
